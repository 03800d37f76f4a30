package com.ElsaBex;

import android.app.Activity;
import android.view.View;

/**
 * Hides and shows the system bars of an activity through its anchor view, and reports each
 * change of their visibility, one that a touch causes included.
 */
public class SystemUiHider {

    /** Hides the navigation bar as well as the status bar. */
    public static final int FLAG_HIDE_NAVIGATION = 0x2;

    public interface OnVisibilityChangeListener {
        void onVisibilityChange(boolean visible);
    }

    private final View anchorView;
    private final int flags;
    private OnVisibilityChangeListener onVisibilityChangeListener;

    private SystemUiHider(View anchorView, int flags) {
        this.anchorView = anchorView;
        this.flags = flags;
    }

    public static SystemUiHider getInstance(Activity activity, View anchorView, int flags) {
        return new SystemUiHider(anchorView, flags);
    }

    public void setup() {
        anchorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if (onVisibilityChangeListener != null)
                    onVisibilityChangeListener.onVisibilityChange((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0);
            }
        });
    }

    public void hide() {
        int hideFlags = View.SYSTEM_UI_FLAG_FULLSCREEN;
        if ((flags & FLAG_HIDE_NAVIGATION) != 0) hideFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        anchorView.setSystemUiVisibility(hideFlags);
    }

    public void show() {
        anchorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    public void setOnVisibilityChangeListener(OnVisibilityChangeListener listener) {
        onVisibilityChangeListener = listener;
    }
}
