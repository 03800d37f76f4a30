/*
 * Extends KyBaseListener with video events: material received, precache done with a Bundle,
 * playback start and finish, clicks and download cancellation.
 */
package com.jalnotra.interfaces;

import android.os.Bundle;

import com.jalnotra.obj.AgDataBean;

public interface KyVideoListener extends KyBaseListener {

    // 视频素材加载完毕
    void onVideoReceived(String choice);

    // 视频素材完成预缓存
    void onVideoPlayReady(Bundle data);

    // 视频开始播放
    void onVideoPlayStarted(AgDataBean adb);

    // 视频播放结束
    void onVideoPlayFinished(AgDataBean adb);

    // 视频点击
    void onVideoClicked(AgDataBean adb);

    // 下载取消
    void onDownloadCancel();

}
