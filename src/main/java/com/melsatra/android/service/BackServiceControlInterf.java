package com.melsatra.android.service;

import android.os.Handler;

import com.melsatra.android.media.player.CameraPlayer;

/**
 * What the camera screen asks of the bound BackService.
 */
public interface BackServiceControlInterf {
    Handler getServiceHandler();

    CameraPlayer getCurrentCameraPlayer();

    CameraPlayer newCameraPlayer();

    void setCurrentCameraPlayer(CameraPlayer player);
}
