package com.ElsaBex;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that tells its listener when a touch begins anywhere on it, and leaves the
 * touch to the views inside.
 */
public class MyCustomRelativeLayout extends RelativeLayout {

    public interface IMyEventListener {
        void onEventOccurred();
    }

    private IMyEventListener mEventListener;

    public MyCustomRelativeLayout(Context context) {
        super(context);
    }

    public MyCustomRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEventListener(IMyEventListener listener) {
        mEventListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && mEventListener != null)
            mEventListener.onEventOccurred();
        return false;
    }
}
