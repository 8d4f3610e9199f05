/*
 * Drives BackService under Robolectric through the control interface its onBind returns, posting
 * start (2) and stop (3) messages to the service handler and idling the main looper to run them.
 * The test checks that newCameraPlayer closes the previous player by itself. It also checks that a
 * queued stop leaves the new current player alone, and that start followed by stop clears the
 * current player.
 */
package com.melsatra.android.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.melsatra.android.media.player.CameraPlayer;
import com.melsatra.clientj.webapi.NVRestFactory;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackServiceTest {
    /**
     * The screen sends stop (3) before it asks for a new player and starts it (2): the stop must
     * not close the new player, and one camera plays at a time.
     */
    @Test
    public void stopClosesOnlyAStartedPlayerAndANewPlayerReplacesTheOld() {
        // The service is created and bound but never started; the cast only holds if onBind
        // returns the control interface.
        BackServiceControlInterf control = (BackServiceControlInterf) Robolectric.buildService(BackService.class).create().get()
                .onBind(new Intent());
        Handler handler = control.getServiceHandler();
        NVDeviceNode node = new NVDeviceNode();
        node.serialNumber = "1000000001";
        node.address = "127.0.0.1:1";
        CameraPlayer first = control.newCameraPlayer();
        // The player has to be initialised with a node and the key manager before message 2 can
        // start it.
        first.init(node, NVRestFactory.getKeyManager(), 1, null);
        handler.obtainMessage(2).sendToTarget();
        // Queued messages run on the main looper only when it is idled, so without this isActive
        // would be read before the start had run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(first.isActive());

        handler.obtainMessage(3).sendToTarget();
        CameraPlayer second = control.newCameraPlayer();
        // The stop is still queued here, so the old player was closed by newCameraPlayer itself.
        assertFalse(first.isActive());
        second.init(node, NVRestFactory.getKeyManager(), 1, null);
        // Running the queued stop now must not touch the player that newCameraPlayer just made
        // current.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(second, control.getCurrentCameraPlayer());

        // Start and stop are queued back to back and run in that order on the next idle, leaving
        // no current player.
        handler.obtainMessage(2).sendToTarget();
        handler.obtainMessage(3).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(second.isActive());
        assertNull(control.getCurrentCameraPlayer());
    }
}
