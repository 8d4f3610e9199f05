package com.melsatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsatra.android.service.BackService;
import com.melsatra.archos.R;
import com.melsatra.clientj.webapi.NVPasshash;
import com.melsatra.clientj.webapi.NVRestFactory;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.common.webapi.pojo.user.NVUserCredential;
import com.melsatra.manager.ProfileManager;
import com.melsatra.stubs.CameraNetwork;
import com.melsatra.stubs.Seed;
import com.melsatra.stubs.WebApiServer;
import com.melsatra.widget.VideoPlayView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = OwnCameraActivityTest.ImplicitServiceIntent.class)
public class OwnCameraActivityTest {
    /** The host's part: targetSdkVersion 19 lets Android start and bind a service by its action. */
    @Implements(className = "android.app.ContextImpl")
    public static class ImplicitServiceIntent extends ShadowContextImpl {
        @Override
        protected void validateServiceIntent(Intent service) {
        }
    }

    private static final String BACK = "com.melsatra.archos.android.service.BackService";
    private CameraNetwork net;
    private WebApiServer web;
    private BackService service;
    private NVDeviceNode node;

    @Before
    public void setUp() throws Exception {
        JSONObject seed = Seed.load();
        net = new CameraNetwork(seed, 0);
        net.start();
        web = new WebApiServer(seed, "127.0.0.1:" + net.app.getPort());
        web.start();
        System.setProperty("nv.webapi.url", web.getUrl());
        NVRestFactory.getKeyManager().saveUserCredential(new NVUserCredential("alice", NVPasshash.of("alice123")));
        // the host's part: the service the screen starts and binds
        Intent intent = new Intent(BACK);
        service = Robolectric.buildService(BackService.class, intent).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(RuntimeEnvironment.getApplication(), BackService.class), service.onBind(intent));
        node = new NVDeviceNode();
        node.deviceID = 1001L;
        node.serialNumber = "1000000001";
        node.deviceName = "Living room";
        node.key = "a1b2c3d4e5f60718";
        node.currentFirmware = "0000070612";
        node.online = true;
        node.isLocal = true;
        node.sdcard = true;
        node.address = net.cameraAddrs.get(node.serialNumber);
        node.serverAddr = "127.0.0.1:" + net.app.getPort();
    }

    @After
    public void tearDown() throws Exception {
        service.onDestroy();
        web.stop();
        net.stop();
    }

    private ActivityController<OwnCameraActivity> open() {
        ProfileManager.getInstance().setCurrentDeviceNode(node);
        ActivityController<OwnCameraActivity> c = Robolectric.buildActivity(OwnCameraActivity.class).setup();
        idle();
        return c;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while(!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            idle();
        }
    }

    private static int state(OwnCameraActivity a) {
        return (Integer) ReflectionHelpers.getField(a, "camState");
    }

    private static void play(final OwnCameraActivity a) throws Exception {
        a.findViewById(R.id.ocam_play_id).performClick();
        idle();
        waitFor(() -> state(a) == OwnCameraActivity.STATE_PLAYING);
    }

    @Test
    public void playLive() throws Exception {
        ActivityController<OwnCameraActivity> c = open();
        final OwnCameraActivity a = c.get();
        a.findViewById(R.id.ocam_play_id).performClick();
        idle();
        assertEquals(OwnCameraActivity.STATE_CONNECTING, state(a));
        waitFor(() -> state(a) == OwnCameraActivity.STATE_PLAYING);
        // the camera's picture is drawn: not one colour
        VideoPlayView view = ReflectionHelpers.getField(a, "playerView");
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        assertTrue(shot.getPixel(2, 2) != shot.getPixel(view.getWidth() / 2, view.getHeight() / 2));
        final ImageView signal = (ImageView) a.findViewById(R.id.ocam_signal_id);
        waitFor(() -> signal.getVisibility() == View.VISIBLE
                && shadowOf(signal.getDrawable()).getCreatedFromResId() == R.drawable.signal_good);
        final TextView counter = ReflectionHelpers.getField(a, "countStreamData");
        waitFor(() -> counter.getText().toString().contains("/"));

        // leaving stops the player; coming back shows the last picture
        c.pause().stop();
        idle();
        assertTrue(new java.io.File(a.getFilesDir(), node.serialNumber + "_ori.png").exists());
        c.start();
        idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.ocam_last_image_id).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.ocam_play_id).getVisibility());

        // an unreachable camera
        node.address = "127.0.0.1:1";
        node.serverAddr = null;
        a.findViewById(R.id.ocam_play_id).performClick();
        idle();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(a.getString(R.string.error_net_str), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(OwnCameraActivity.STATE_READY, state(a));
    }
}
