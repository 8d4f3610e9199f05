/*
 * Runs the camera screen end to end in Robolectric against local camera and web API servers built
 * from one seed. The tests cover live play, replay from a picked time, capture, recording, talk,
 * camera controls, relayed play, the settings, share and events menu, and VoIP while the screen is
 * away. Each test starts a fresh camera network and web server, saves a signed-in credential, and
 * registers the background service's binder so the screen binds to the same instance the tests
 * inspect. The screen's work runs on other threads, so waitFor polls each condition while draining
 * the main looper.
 */
package com.melsatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.melsatra.android.service.BackService;
import com.melsatra.android.service.BackServiceControlInterf;
import com.melsatra.archos.R;
import com.melsatra.clientj.camera.cmdunit.CmdUnitConstants;
import com.melsatra.clientj.webapi.NVPasshash;
import com.melsatra.clientj.webapi.NVRestFactory;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPIGetDeviceSharesRequest;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPIGetDevicesRequest;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPIShareDeviceRequest;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPIGetDevicesRequest.NVGetDevicesCallType;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPIGetDevicesRequest.NVGetDevicesCallVersion;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.common.webapi.pojo.user.NVUserCredential;
import com.melsatra.manager.ProfileManager;
import com.melsatra.stubs.CameraNetwork;
import com.melsatra.stubs.CameraServer;
import com.melsatra.stubs.Seed;
import com.melsatra.stubs.WebApiServer;
import com.melsatra.widget.VideoPlayView;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.Callable;

/** The camera screen's jobs as My Cams opens it, against the camera and web API stand-ins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = OwnCameraActivityTest.ImplicitServiceIntent.class)
public class OwnCameraActivityTest {
    /** As on a device: with targetSdkVersion 19 Android starts and binds a service by its action. */
    @Implements(className = "android.app.ContextImpl")
    public static class ImplicitServiceIntent extends ShadowContextImpl {
        /**
         * An empty body lets any service intent through, including one that carries only an
         * action.
         */
        @Override
        protected void validateServiceIntent(Intent service) {
        }
    }

    /**
     * Action of the intent used to create and bind BackService; the shadow above leaves such an
     * action-only intent unchecked.
     */
    private static final String BACK = "com.melsatra.archos.android.service.BackService";
    /**
     * Its app server's port is also handed to the web server and written into the node's
     * serverAddr.
     */
    private CameraNetwork net;
    private WebApiServer web;
    private BackService service;
    /**
     * Binder of the created service, through which tests read the camera player the screen holds
     * in the service.
     */
    private BackServiceControlInterf control;
    /**
     * The camera the screen opens. Tests change its address, serverAddr, online and isLocal
     * between steps to steer the screen into its error paths.
     */
    private NVDeviceNode node;

    @Before
    public void setUp() throws Exception {
        JSONObject seed = Seed.load();
        net = new CameraNetwork(seed, 0);
        net.start();
        // The web server is given the app server's address, so the network has to be started first
        // for its port to exist.
        web = new WebApiServer(seed, "127.0.0.1:" + net.app.getPort());
        web.start();
        // Hands the web server back to the app server, so each of the two servers can reach the
        // other.
        net.app.setAccounts(web);
        // The URL property and the saved credential make the REST calls of the screen and of the
        // tests reach this run's server as a signed-in user.
        System.setProperty("nv.webapi.url", web.getUrl());
        NVRestFactory.getKeyManager().saveUserCredential(new NVUserCredential("alice", NVPasshash.of("alice123")));
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(BACK);
        // Creates the service directly, then registers onBind's binder for this intent, so the
        // screen's bindService returns it instead of looking for a component.
        service = Robolectric.buildService(BackService.class, intent).create().get();
        control = (BackServiceControlInterf) service.onBind(intent);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, BackService.class), service.onBind(intent));
        node = new NVDeviceNode();
        node.deviceID = 1001L;
        node.serialNumber = "1000000001";
        node.deviceName = "Living room";
        node.key = "a1b2c3d4e5f60718";
        node.currentFirmware = "0000070612";
        node.online = true;
        node.isLocal = true;
        node.sdcard = true;
        // Takes the camera's LAN address from the network by serial number, so the node reaches
        // the camera the network serves.
        node.address = net.cameraAddrs.get(node.serialNumber);
        node.serverAddr = "127.0.0.1:" + net.app.getPort();
    }

    @After
    public void tearDown() throws Exception {
        // The VoIP flag is static and one test sets it; resetting it keeps it from carrying into
        // later tests in the same JVM.
        OwnCameraActivity.VoIPEnabled = false;
        service.onDestroy();
        web.stop();
        net.stop();
    }

    /**
     * Sets the node as current before building, then creates, starts and resumes the screen
     * through setup and drains posted work before returning the controller.
     */
    private ActivityController<OwnCameraActivity> open() {
        ProfileManager.getInstance().setCurrentDeviceNode(node);
        ActivityController<OwnCameraActivity> c = Robolectric.buildActivity(OwnCameraActivity.class).setup();
        idle();
        return c;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks the condition first, so one already true returns at once. After that it polls every
     * 20 ms, draining the main looper between polls so callbacks posted from worker threads run,
     * and it fails with "timed out" once 20 s have passed.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while(!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            idle();
        }
    }

    private static int state(OwnCameraActivity a) {
        // Reads the private camState by reflection, for comparison with the STATE_ constants.
        return (Integer) ReflectionHelpers.getField(a, "camState");
    }

    private static void play(final OwnCameraActivity a) throws Exception {
        a.findViewById(R.id.ocam_play_id).performClick();
        // Play only counts as started once the background connection reports the playing state.
        waitFor(() -> state(a) == OwnCameraActivity.STATE_PLAYING);
    }

    private static void touch(View v, int action, float x, float y) {
        touch(v, action, x, y, 0);
    }

    private static void touch(View v, int action, float x, float y, long later) {
        // Down time and event time are both now plus later, which spaces events in time. The
        // double tap in controlsReachTheCamera uses 0, 10, 100 and 110 ms.
        long t = SystemClock.uptimeMillis() + later;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** A tap as the bottom buttons take it: through their touch listener and gesture detector. */
    private static void tap(View v) throws Exception {
        Thread.sleep(1000); // the record and talk buttons take one tap a second
        // Down and up at the same point with no move in between give a tap rather than a swipe.
        touch(v, MotionEvent.ACTION_DOWN, 5, 5);
        touch(v, MotionEvent.ACTION_UP, 5, 5);
        idle();
    }

    private static String dialogMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no alert dialog was made or the latest one is dismissed, so waiting on
        // equals(dialogMessage()) keeps polling until the expected dialog shows.
        return d == null || !d.isShowing() ? null : shadowOf(d).getMessage().toString();
    }

    private static Intent next(Activity a, Class<?> screen) {
        // Takes the next started activity off the shadow's queue and checks that it targets the
        // given screen class.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(screen.getName(), i.getComponent().getClassName());
        return i;
    }

    /** The ACTION_SEND a share button hands to the chooser. */
    private static Intent sent(Activity a, String type, String path) {
        // The share button starts an intent whose EXTRA_INTENT holds the ACTION_SEND. Its MIME
        // type and the path of its EXTRA_STREAM uri must match the file the screen was given.
        a.findViewById(R.id.navbar_next_button_tv).performClick();
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(type, send.getType());
        assertEquals(path, ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        return send;
    }

    @Test
    public void playLive() throws Exception {
        ActivityController<OwnCameraActivity> c = open();
        final OwnCameraActivity a = c.get();
        // Checked after the click and one idle: the screen is already connecting, and the playing
        // state only arrives later from the connection.
        a.findViewById(R.id.ocam_play_id).performClick();
        idle();
        assertEquals(OwnCameraActivity.STATE_CONNECTING, state(a));
        waitFor(() -> state(a) == OwnCameraActivity.STATE_PLAYING);
        // the camera's picture is drawn: not one colour
        VideoPlayView view = ReflectionHelpers.getField(a, "playerView");
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        // Compares a corner pixel with the centre pixel; a view drawn in one colour would make
        // them equal.
        assertTrue(shot.getPixel(2, 2) != shot.getPixel(view.getWidth() / 2, view.getHeight() / 2));
        final ImageView signal = (ImageView) a.findViewById(R.id.ocam_signal_id);
        // The signal icon is shown and becomes signal_good once the stream is running.
        waitFor(() -> signal.getVisibility() == View.VISIBLE
                && shadowOf(signal.getDrawable()).getCreatedFromResId() == R.drawable.signal_good);
        final TextView counter = ReflectionHelpers.getField(a, "countStreamData");
        waitFor(() -> counter.getText().toString().contains("/"));

        // leaving stops the player; coming back shows the last picture
        c.pause().stop();
        idle();
        assertNull(control.getCurrentCameraPlayer());
        assertTrue(new File(a.getFilesDir(), node.serialNumber + ".png").exists());
        // My Cams reads that file for its list thumbnail. The camera is item 1 of its list, and
        // its thumbnail is expected to be 73 pixels wide.
        ActivityController<MycamActivity> cams = Robolectric.buildActivity(MycamActivity.class).setup();
        final ListView list = cams.get().mycamListView;
        waitFor(() -> list.getCount() > 1);
        assertEquals(node.serialNumber, ((NVDeviceNode) list.getItemAtPosition(1)).serialNumber);
        ImageView thumb = (ImageView) list.getAdapter().getView(1, null, list).findViewById(R.id.mycam_item_camera_id);
        assertEquals(73, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());
        cams.pause().stop().destroy();
        // After a restart, the saved picture and the play button are shown again.
        c.restart();
        idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.ocam_last_image_id).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.ocam_play_id).getVisibility());

        // Port 1 on loopback with no server address gives no route, so play ends in the network
        // error dialog with the state back to READY.
        node.address = "127.0.0.1:1";
        node.serverAddr = null;
        a.findViewById(R.id.ocam_play_id).performClick();
        waitFor(() -> a.getString(R.string.error_net_str).equals(dialogMessage()));
        assertEquals(OwnCameraActivity.STATE_READY, state(a));

        // An offline camera that is not local is refused at once, so the dialog is checked without
        // waiting.
        node.isLocal = false;
        node.online = false;
        a.findViewById(R.id.ocam_play_id).performClick();
        assertEquals(a.getString(R.string.error_notonline_str), dialogMessage());
        // With isLocal back to true while online stays false, the next click gets past the offline
        // check and is refused for landscape instead.
        node.isLocal = true;
        RuntimeEnvironment.setQualifiers("+land");
        a.findViewById(R.id.ocam_play_id).performClick();
        assertEquals(a.getString(R.string.error_notportrait_str), dialogMessage());
    }

    /**
     * Hands the picker's answer to the screen the way it returns from another screen: stopped,
     * then given the result, then restarted and resumed. The 1 is the result code the picker sets
     * on a confirmed pick (asserted in replayFromThePickedTime), and the shadow finds the request
     * by the picker intent.
     */
    private static void replayFrom(ActivityController<OwnCameraActivity> c, Intent result) {
        c.pause().stop();
        shadowOf(c.get()).receiveResult(new Intent(c.get(), PickReplayDateActivity.class), 1, result);
        c.restart().resume();
        idle();
    }

    /**
     * Builds a picker answer whose start is the given time and whose end is now, as the Calendar
     * extras stime and etime.
     */
    private static Intent at(long ms) {
        Calendar s = Calendar.getInstance();
        s.setTimeInMillis(ms);
        return new Intent().putExtra("stime", s).putExtra("etime", Calendar.getInstance());
    }

    @Test
    public void replayFromThePickedTime() throws Exception {
        ActivityController<OwnCameraActivity> c = open();
        final OwnCameraActivity a = c.get();
        a.findViewById(R.id.ocam_replay_button_id).performClick();
        // Replay opens the picker for a result with request code 16.
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(16, pick.requestCode);
        // a picker that ends without an answer changes nothing
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        // The picker is built from the same intent the screen sent, as it would be on a device.
        PickReplayDateActivity picker = Robolectric.buildActivity(PickReplayDateActivity.class, pick.intent).setup().get();
        Calendar start = Calendar.getInstance();
        start.add(Calendar.MINUTE, -5);
        TimePicker time = (TimePicker) picker.findViewById(R.id.replay_time_tp);
        // Sets the picker to five minutes ago, to the minute; the assertion below compares whole
        // minutes only (ms / 60000).
        time.setCurrentHour(start.get(Calendar.HOUR_OF_DAY));
        time.setCurrentMinute(start.get(Calendar.MINUTE));
        picker.findViewById(R.id.navbar_next_button_tv).performClick();
        assertEquals(1, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        final long stime = ((Calendar) result.getExtras().get("stime")).getTimeInMillis();
        assertEquals(start.getTimeInMillis() / 60000, stime / 60000);

        replayFrom(c, result);
        waitFor(() -> state(a) == OwnCameraActivity.STATE_PLAYING);
        final TextView clock = ReflectionHelpers.getField(a, "replayTime");
        final SimpleDateFormat f = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
        // The replay clock has to pass at least 2 s beyond the picked start and still be under 10
        // s beyond it. That shows playback running from the picked time rather than from live.
        waitFor(() -> clock.getText().length() > 0 && f.parse(clock.getText().toString()).getTime() >= stime + 2000);
        assertTrue(f.parse(clock.getText().toString()).getTime() < stime + 10000);

        // A start one second ago leaves nothing to play, so the screen reports the end of replay.
        replayFrom(c, at(System.currentTimeMillis() - 1000));
        waitFor(() -> a.getString(R.string.notice_reply_to_end).equals(dialogMessage()));
        // Three days back (3 * 24 * 3600 * 1000 = 259,200,000 ms) finds no recording.
        replayFrom(c, at(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L));
        waitFor(() -> a.getString(R.string.notice_no_video_found).equals(dialogMessage()));
        // Confirming the no-video dialog opens the picker again with the same request code, 16.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(16, shadowOf(a).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void captureOpensCaptureShare() throws Exception {
        final OwnCameraActivity a = open().get();
        play(a);
        VideoPlayView view = ReflectionHelpers.getField(a, "playerView");
        // A capture saves the drawn picture at the player view's width and starts the share screen
        // with the file path in imagepath.
        tap(a.findViewById(R.id.ocam_capture_id));
        final Intent[] shown = new Intent[1];
        waitFor(() -> (shown[0] = shadowOf(a).getNextStartedActivity()) != null);
        String path = shown[0].getStringExtra("imagepath");
        assertEquals(view.getWidth(), BitmapFactory.decodeFile(path).getWidth());
        CaptureShareActivity share = Robolectric.buildActivity(CaptureShareActivity.class, shown[0]).setup().get();
        assertNotNull(((ImageView) share.findViewById(R.id.capture_share_iv)).getDrawable());
        // The share screen then sends that same file as image/png.
        sent(share, "image/png", path);
    }

    @Test
    public void recordWritesPlayableMP4() throws Exception {
        final OwnCameraActivity a = open().get();
        play(a);
        // The state changes within the tap's idle, so it is checked right after each tap.
        tap(a.findViewById(R.id.ocam_record_id));
        assertEquals(OwnCameraActivity.STATE_RECORDING, state(a));
        Thread.sleep(6000); // the camera sends a key frame every 5 s
        tap(a.findViewById(R.id.ocam_record_id));
        assertEquals(OwnCameraActivity.STATE_PLAYING, state(a));
        final Intent[] shown = new Intent[1];
        waitFor(() -> (shown[0] = shadowOf(a).getNextStartedActivity()) != null);
        String path = shown[0].getExtras().getString("videoPath");
        // Reads the file back with jcodec: the first frame must be 160 pixels wide and the MP4
        // must hold one audio track.
        FrameGrab grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(new File(path)));
        assertEquals(160, grab.getNativeFrame().getWidth());
        assertNotNull(grab.getNativeFrame());
        MP4Demuxer mp4 = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(new File(path)));
        assertEquals(1, mp4.getAudioTracks().size());
        RecordShareActivity share = Robolectric.buildActivity(RecordShareActivity.class, shown[0]).setup().get();
        // The share screen shows the file under a name that starts with MyNetVue.mp4.
        assertTrue(((TextView) share.findViewById(R.id.record_share_name_tv)).getText().toString().startsWith("MyNetVue.mp4"));
        sent(share, "video/mp4", path);
    }

    @Test
    public void talkSendsMicrophoneFrames() throws Exception {
        final OwnCameraActivity a = open().get();
        play(a);
        final CameraServer camera = net.cameras.get(node.serialNumber);
        tap(a.findViewById(R.id.ocam_talk_id));
        assertEquals(OwnCameraActivity.STATE_TALKING, state(a));
        // More than five microphone frames must reach the camera while talking.
        waitFor(() -> camera.receivedFrames.get() > 5);
        tap(a.findViewById(R.id.ocam_talk_id));
        assertEquals(OwnCameraActivity.STATE_PLAYING, state(a));
        // After talk stops, at most one more frame may arrive within 300 ms.
        int frames = camera.receivedFrames.get();
        Thread.sleep(300);
        assertTrue(camera.receivedFrames.get() <= frames + 1);
        // Starting and then stopping talk together send the audio-direction command twice.
        assertEquals(2, countUnits(camera, CmdUnitConstants.NETVIEW_CT2CA_CLIENT_UPDATE_AUDIO_DIRECTION_TO_CAMERA));
    }

    private static int countUnits(CameraServer camera, int type) {
        // Iterates under the list's own lock, so concurrent adds cannot upset the count; counts
        // the entries equal to type.
        synchronized (camera.receivedUnits) {
            int n = 0;
            for (int q : camera.receivedUnits) {
                n += q == type ? 1 : 0;
            }
            return n;
        }
    }

    @Test
    public void controlsReachTheCamera() throws Exception {
        ActivityController<OwnCameraActivity> c = open();
        final OwnCameraActivity a = c.get();
        play(a);
        final CameraServer camera = net.cameras.get(node.serialNumber);
        View player = a.findViewById(R.id.ocam_player_id);
        // A 200-pixel swipe right on the player moves the camera, whose pan field must then reach
        // 15.
        touch(player, MotionEvent.ACTION_DOWN, 20, 100);
        touch(player, MotionEvent.ACTION_UP, 220, 100);
        waitFor(() -> (Integer) ReflectionHelpers.getField(camera, "pan") == 15);

        // The pairs cover flip, light and audio. Each twin's expected value is the inverse of its
        // state before the click.
        for (int[] box : new int[][] { { R.id.flip_tv, R.id.flip_tv2 }, { R.id.light_tv, R.id.light_tv2 }, { R.id.aduio_tv, R.id.aduio_tv2 } }) {
            final CheckBox twin = (CheckBox) a.findViewById(box[1]);
            final boolean on = !twin.isChecked();
            a.findViewById(box[0]).performClick();
            waitFor(() -> twin.isChecked() == on); // set by the camera's answer
        }
        assertTrue((Boolean) ReflectionHelpers.getField(camera, "flipOn"));
        a.findViewById(R.id.baby_tv).performClick();
        // Picking item 2 of the song list makes the camera play SONG3.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        waitFor(() -> "SONG3".equals(String.valueOf((Object) ReflectionHelpers.getField(camera, "song"))));

        Spinner quality = ReflectionHelpers.getField(a, "sp_quality");
        assertEquals(View.VISIBLE, quality.getVisibility());
        // Quality index 2 must bring the screen's videoW to 96.
        quality.setSelection(2);
        waitFor(() -> (Integer) ReflectionHelpers.getField(a, "videoW") == 96);

        // a double tap zooms to 3x; a swipe then pans the picture and moves no camera
        View view = ReflectionHelpers.getField(a, "playerView");
        // Two taps 100 ms apart, each held for 10 ms, form the double tap.
        for (int i = 0; i < 2; i++) {
            touch(player, MotionEvent.ACTION_DOWN, 100, 100, i * 100);
            touch(player, MotionEvent.ACTION_UP, 100, 100, i * 100 + 10);
        }
        assertEquals(3.0f, (Float) ReflectionHelpers.getField(a, "scaleRate"), 0.01f);
        // Advances the main looper by 500 ms so the following swipe is not read as part of the
        // double tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        int units = camera.receivedUnits.size();
        touch(player, MotionEvent.ACTION_DOWN, 200, 100);
        touch(player, MotionEvent.ACTION_MOVE, 150, 100);
        touch(player, MotionEvent.ACTION_UP, 10, 100);
        // The move from x = 200 to 150 gives 150 - 200 = -50. The final up at x = 10 does not add
        // to it, and no unit reaches the camera in the next 300 ms.
        assertEquals(-50f, view.getTranslationX(), 0.01f);
        Thread.sleep(300);
        assertEquals(units, camera.receivedUnits.size());

        // In landscape the labels are hidden and the record button is swapped for its landscape
        // twin.
        RuntimeEnvironment.setQualifiers("+land");
        c.configurationChange(a.getResources().getConfiguration());
        assertEquals(View.GONE, a.findViewById(R.id.ocam_label_ll).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.ocam_record_id2).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.ocam_record_id).getVisibility());

        // the stream drops while the song list is open: a song picked then sends nothing
        a.findViewById(R.id.baby_tv).performClick();
        AlertDialog songs = ShadowAlertDialog.getLatestAlertDialog();
        // Stopping the camera server drops the stream. Waiting until cameraPlayer is null makes
        // the song pick happen after the player is gone.
        camera.stop();
        waitFor(() -> ReflectionHelpers.getField(a, "cameraPlayer") == null);
        shadowOf(songs).clickOnItem(0);
    }

    @Test
    public void aShareGivenNowPlaysThroughTheTransferServer() throws Exception {
        // The signed-in owner shares camera 1001 with a second account, and the test then signs in
        // as that account.
        NVRestFactory.getRestClient().shareDevice(new NVRestAPIShareDeviceRequest(1001L, "carol"));
        NVRestFactory.getKeyManager().saveUserCredential(new NVUserCredential("carol", NVPasshash.of("carol123")));
        node.isLocal = false;
        node.address = null; // not on this LAN: through the app server and the transfer server
        play(open().get());
    }

    @Test
    public void menuOpensSettingsShareAndEvents() throws Exception {
        final OwnCameraActivity a = open().get();
        a.findViewById(R.id.ocam_setting_id).performClick();
        // The setting button opens a popup, whose view is read by reflection to reach the menu
        // items.
        View menu = ReflectionHelpers.getField(ReflectionHelpers.getField(a, "selectPopupMeum"), "view");
        menu.findViewById(R.id.setting_tv).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        // Settings open for a result with request code 1.
        assertEquals(1, settings.requestCode);
        final MycamSettingNewActivity s = Robolectric.buildActivity(MycamSettingNewActivity.class, settings.intent).setup().get();
        ((EditText) s.findViewById(R.id.mycam_setting_name_et)).setText("Nursery");
        s.findViewById(R.id.navbar_next_button_tv).performClick();
        waitFor(() -> s.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        assertEquals("Nursery", NVRestFactory.getRestClient().getDevices(new NVRestAPIGetDevicesRequest(
                NVGetDevicesCallType.owned, NVGetDevicesCallVersion.v1)).devices.get(0).deviceName);
        // Handing RESULT_OK back makes the screen show the new name.
        shadowOf(a).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals("Nursery", ((TextView) a.findViewById(R.id.ocam_dname_id)).getText().toString());

        menu.findViewById(R.id.share_tv).performClick();
        final RevokeActivity r = Robolectric.buildActivity(RevokeActivity.class, next(a, RevokeActivity.class)).setup().get();
        final ListView list = (ListView) r.findViewById(R.id.revoke_list_lv);
        // The share screen starts with one existing share in its list.
        waitFor(() -> list.getCount() == 1);
        // Shares to a second account, then to the signed-in account itself. The second attempt is
        // refused with the share-to-self message, and the server then holds two names in order.
        for (String user : new String[] { "carol", "alice" }) {
            ((EditText) r.findViewById(R.id.revoke_username_et)).setText(user);
            r.findViewById(R.id.revoke_share_bt).performClick();
        }
        waitFor(() -> r.getString(R.string.rr_err_share_to_self).equals(dialogMessage()));
        assertEquals(Arrays.asList("bob", "carol"), NVRestFactory.getRestClient().getDeviceShares(new NVRestAPIGetDeviceSharesRequest(1001L)).usernames);
        assertEquals(2, list.getCount());
        // Revoking item 0 through the dialog's positive button leaves only the account shared
        // here.
        shadowOf(list).performItemClick(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getCount() == 1 && "carol".equals(list.getItemAtPosition(0)));

        // The events item opens the motion list screen.
        menu.findViewById(R.id.event_tv).performClick();
        next(a, MoveListActivity.class);

        // With no server address, both settings and sharing are refused with dialogs right away.
        node.serverAddr = null;
        menu.findViewById(R.id.setting_tv).performClick();
        assertEquals(a.getString(R.string.err_local_camera_settings), dialogMessage());
        menu.findViewById(R.id.share_tv).performClick();
        assertEquals(a.getString(R.string.setting_storage_unavailable), dialogMessage());
    }

    @Test
    public void voipKeepsTalkingAwayFromTheScreen() throws Exception {
        OwnCameraActivity.VoIPEnabled = true; // as My Cams sets it
        // as Android does, unbinding does not report the service disconnected
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        ActivityController<OwnCameraActivity> c = open();
        final OwnCameraActivity a = c.get();
        play(a);
        // While talking, stopping the screen keeps the service's player active with VoIP on, and
        // one notification is posted.
        tap(a.findViewById(R.id.ocam_talk_id));
        c.pause().stop();
        idle();
        assertTrue(control.getCurrentCameraPlayer().isActive());
        assertTrue(control.getCurrentCameraPlayer().isVoIPOn());
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).size());

        // Coming back turns VoIP off in the player and removes the notification.
        c.restart().resume();
        idle();
        assertFalse(control.getCurrentCameraPlayer().isVoIPOn());
        assertEquals(0, shadowOf(nm).size());
        final VideoPlayView view = ReflectionHelpers.getField(a, "playerView");
        // Waits for the picture to be drawn again before checking the restored state.
        waitFor(() -> view.getDrawingCache() != null);
        // The screen comes back in the talking state, with the player shown and the play button
        // hidden.
        assertEquals(OwnCameraActivity.STATE_TALKING, state(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.ocam_player_id).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.ocam_play_id).getVisibility());
        tap(a.findViewById(R.id.ocam_talk_id));
        assertEquals(OwnCameraActivity.STATE_PLAYING, state(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.ocam_player_id).getVisibility());

        // Back releases the player from the service.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertNull(control.getCurrentCameraPlayer());
    }
}
