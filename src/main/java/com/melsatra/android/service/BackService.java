package com.melsatra.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.melsatra.android.media.player.CameraPlayer;

/**
 * Keeps the camera player running while its screen is away. The screen binds it and sends its
 * requests to the handler: 2 start the player (after init), 3 stop and close it, 4/5 start/stop
 * talking, 6 start recording (after setRecordPath), 7 stop recording.
 */
public class BackService extends Service {
    private CameraPlayer currentPlayer = null;

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            CameraPlayer player = currentPlayer;
            if(player == null) {
                return;
            }
            switch(msg.what) {
            case 2:
                player.start();
                break;
            case 3:
                // a player made after the request was sent has not been started yet: keep it
                if(player.isActive()) {
                    setCurrentCameraPlayer(null);
                }
                break;
            case 4:
                player.startTalk();
                break;
            case 5:
                player.stopTalk();
                break;
            case 6:
                player.startRecord();
                break;
            case 7:
                player.stopRecord();
                break;
            default:
                break;
            }
        }
    };

    private final IBinder binder = new ControlBinder();

    class ControlBinder extends Binder implements BackServiceControlInterf {
        @Override
        public Handler getServiceHandler() {
            return handler;
        }

        @Override
        public CameraPlayer getCurrentCameraPlayer() {
            return currentPlayer;
        }

        @Override
        public CameraPlayer newCameraPlayer() {
            CameraPlayer player = new CameraPlayer();
            setCurrentCameraPlayer(player);
            return player;
        }

        @Override
        public void setCurrentCameraPlayer(CameraPlayer player) {
            BackService.this.setCurrentCameraPlayer(player);
        }
    }

    /** Only one camera plays at a time: the player replaced is closed. */
    private void setCurrentCameraPlayer(CameraPlayer player) {
        CameraPlayer old = currentPlayer;
        currentPlayer = player;
        if(old != null && old != player) {
            old.close();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        setCurrentCameraPlayer(null);
        super.onDestroy();
    }
}
