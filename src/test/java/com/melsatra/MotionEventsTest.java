/*
 * Drives the motion-events screen and the push flow end to end under Robolectric against local web
 * API and S3 servers. setUp starts both servers over one event array from the seed and points the
 * app at them through system properties. It also clears static singletons, so each test starts
 * like a fresh process. open signs in, selects the camera and waits for rows to load. waitFor
 * polls a condition, sleeping in real time and advancing the main looper between checks, so work
 * done elsewhere can post its results. The tests use real touches, clicks and layout, then compare
 * the adapter, the servers' state and the local image files.
 */
package com.melsatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melsatra.adapter.DeviceEventListAdapter;
import com.melsatra.android.common.NVBusinessUtilA;
import com.melsatra.app.NVAppConfig;
import com.melsatra.app.NetViewApp;
import com.melsatra.archos.R;
import com.melsatra.aws.android.AmazonClientManager;
import com.melsatra.clientj.webapi.NVPasshash;
import com.melsatra.clientj.webapi.NVRestFactory;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPIDeleteDeviceEventsRequest;
import com.melsatra.common.webapi.pojo.device.NVDeviceEvent;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.common.webapi.pojo.user.NVUserCredential;
import com.melsatra.manager.NVDeviceEventManager;
import com.melsatra.manager.ProfileManager;
import com.melsatra.stubs.S3Server;
import com.melsatra.stubs.Seed;
import com.melsatra.stubs.WebApiServer;
import com.melsatra.widget.PullListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.text.DateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/** Motion events of a camera (opened as its menu opens them) and push, against the web API and S3 stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class MotionEventsTest {
    /**
     * serverEventIDs filters on this serial, so the tests only read events of this camera.
     */
    private static final String SERIAL = "1000000001";
    private WebApiServer web;
    private S3Server s3;
    private NVDeviceNode node;

    @Before
    public void setUp() throws Exception {
        JSONObject seed = Seed.load();
        web = new WebApiServer(seed, "127.0.0.1:1");
        web.start();
        // The S3 server is built over the same event array as the web server, and deletions are
        // later checked against its bucket.
        s3 = new S3Server(NVAppConfig.MC_BUCKETNAME_1, web.getEvents());
        s3.start();
        // These properties are set before any screen or client is built, so later requests go to
        // the local servers.
        System.setProperty("nv.webapi.url", web.getUrl());
        System.setProperty("nv.s3.url", s3.getUrl());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // a new process: nothing kept in memory from another run
        MoveListActivity.clientManager = null;
        // Clearing the singleton makes the next getInstance build a fresh one;
        // noticeStaysHiddenOnceHidden does this again to mimic a restart.
        ReflectionHelpers.setStaticField(ProfileManager.class, "instance", null);
        node = new NVDeviceNode();
        // The delete request in the first test uses id 1001. That test later sets the id to 999 to
        // get a refusal.
        node.deviceID = 1001L;
        node.serialNumber = SERIAL;
        node.deviceName = "Living room";
        node.serverAddr = "127.0.0.1:1";
    }

    @After
    public void tearDown() {
        // Both servers stop after each test, so the next setUp starts new ones.
        s3.stop();
        web.stop();
    }

    private static void signIn() {
        // Credentials go straight into the key manager, with no pass through the login screen.
        NVRestFactory.getKeyManager().saveUserCredential(new NVUserCredential("alice", NVPasshash.of("alice123")));
    }

    private ActivityController<MoveListActivity> open() throws Exception {
        signIn();
        // The camera is made current before the activity is built, so the screen opens on it.
        ProfileManager.getInstance().setCurrentDeviceNode(node);
        final ActivityController<MoveListActivity> c = Robolectric.buildActivity(MoveListActivity.class).setup();
        waitFor(() -> c.get().mAdapter.getCount() > 0);
        return c;
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is 15 seconds. Each pass sleeps 20 ms in real time and advances the main
        // looper's clock 20 ms, so both other threads and delayed main-thread work move on.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            // Once the deadline has passed, this fails with "timed out" instead of waiting again.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** The server's events of the camera, newest first. */
    private List<String> serverEventIDs() throws Exception {
        List<String> ids = new ArrayList<String>();
        JSONArray all = web.getEvents();
        for (int i = 0; i < all.length(); i++) {
            // Only events of SERIAL are kept, in the order the web server holds them.
            if (SERIAL.equals(all.getJSONObject(i).getString("serialNumber"))) {
                ids.add(all.getJSONObject(i).getString("eventID"));
            }
        }
        return ids;
    }

    private static List<String> ids(List<NVDeviceEvent> events) {
        List<String> ids = new ArrayList<String>();
        for (NVDeviceEvent e : events) {
            ids.add(e.eventID);
        }
        return ids;
    }

    /** The row of list position p (0 is the header), laid out as the list shows it. */
    private static View row(PullListView list, int p) {
        // Selecting, measuring and laying out at a fixed 480x800 makes the list create the child
        // for p. Children are counted from the first visible position, so if it is 5, position 5
        // is child 0.
        list.setSelection(p);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(p - list.getFirstVisiblePosition());
    }

    private static void touch(View v, int action, float y) {
        // Down time and event time are both now and x is fixed; only y matters to the pull logic.
        MotionEvent ev = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, y, 0);
        v.dispatchTouchEvent(ev);
        // Recycling returns the event to the platform's pool after dispatch.
        ev.recycle();
    }

    @Test
    public void listShowsNewestFirstWithImagesRefreshesLoadsMoreAndShowsErrors() throws Exception {
        final MoveListActivity a = open().get();
        final DeviceEventListAdapter adapter = a.mAdapter;
        final PullListView list = (PullListView) a.findViewById(R.id.movelist_listview_id);
        List<String> server = serverEventIDs();
        // The first page is the PAGE_SIZE newest server events, in server order.
        assertEquals(server.subList(0, NVDeviceEventManager.PAGE_SIZE), ids(adapter.getData()));
        NVDeviceEvent first = adapter.getData().get(0);
        assertEquals(DateFormat.getDateTimeInstance().format(new Date(first.time)),
                ((TextView) row(list, 1).findViewById(R.id.movelist_item_time_tv)).getText().toString());
        // This waits for the thumbnail to be set, after which the cached local file must be
        // non-empty.
        waitFor(() -> ((ImageView) row(list, 1).findViewById(R.id.movelist_item_iv)).getDrawable() != null);
        assertTrue(AmazonClientManager.getLocalImage(SERIAL, first.param).length() > 0);

        // load more: the footer appends the next page
        ((View) ReflectionHelpers.getField(list, "footer")).performClick();
        // This waits until every server event is in the adapter, then checks the order matches.
        waitFor(() -> adapter.getCount() == server.size());
        assertEquals(server, ids(adapter.getData()));

        // pull to refresh: the first page again, without the event deleted meanwhile elsewhere
        NVRestFactory.getRestClient().deleteDeviceEvents(
                new NVRestAPIDeleteDeviceEventsRequest(1001L, server.subList(0, 1)));
        // This scrolls to the top and lays out, so the first visible position is 0 and the
        // following ACTION_DOWN arms the pull.
        row(list, 0);
        touch(list, MotionEvent.ACTION_DOWN, 10);
        // Moving from y 10 to 400 gives (400 - 10) / 2 = 195 px of header padding. The test relies
        // on 195 exceeding the header's height so that the release refreshes.
        touch(list, MotionEvent.ACTION_MOVE, 400);
        // ACTION_UP is required; an ACTION_CANCEL never refreshes.
        touch(list, MotionEvent.ACTION_UP, 400);
        // This waits for the refreshed first page, which must no longer begin with the deleted
        // event.
        waitFor(() -> adapter.getCount() == NVDeviceEventManager.PAGE_SIZE && !adapter.getData().get(0).eventID.equals(server.get(0)));
        assertEquals(server.subList(1, 1 + NVDeviceEventManager.PAGE_SIZE), ids(adapter.getData()));

        // the server refuses: its message shows
        node.deviceID = 999L;
        a.findViewById(R.id.more_btn).performClick();
        // This waits until an alert dialog both exists and is showing.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(a.getString(R.string.rr_err_device_not_found),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void tappingTheLastEventOpensItsImage() throws Exception {
        MoveListActivity a = open().get();
        PullListView list = (PullListView) a.findViewById(R.id.movelist_listview_id);
        // Because of the header offset, list position count is the last data row. With 10 events,
        // position 10 is adapter index 9.
        int last = a.mAdapter.getCount();
        NVDeviceEvent e = a.mAdapter.getData().get(last - 1);
        // The item id passed equals the position.
        list.performItemClick(row(list, last), last, last);
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(CaptureShareActivity.class.getName(), intent.getComponent().getClassName());
        // The extras name the image as param plus ".jpg" and give the path of its locally cached
        // file.
        assertEquals(e.param + ".jpg", intent.getStringExtra("imagename"));
        assertEquals(AmazonClientManager.getLocalImage(SERIAL, e.param).getPath(), intent.getStringExtra("imagepath"));
    }

    @Test
    public void deleteRemovesCheckedEventsOnTheServerAndTheirImages() throws Exception {
        final MoveListActivity a = open().get();
        final PullListView list = (PullListView) a.findViewById(R.id.movelist_listview_id);
        TextView edit = (TextView) a.findViewById(R.id.navbar_next_button_tv);
        // Waiting for row 2's image ensures the local file exists before deletion is checked. Row
        // 2 is adapter index 1.
        waitFor(() -> ((ImageView) row(list, 2).findViewById(R.id.movelist_item_iv)).getDrawable() != null);
        final NVDeviceEvent gone = a.mAdapter.getData().get(1);
        File image = AmazonClientManager.getLocalImage(SERIAL, gone.param);
        assertTrue(image.exists());

        // The first click enters edit mode, which relabels the button to Done and shows the
        // checkboxes.
        edit.performClick();
        assertEquals(a.getString(R.string.navbar_button_done_str), edit.getText().toString());
        CheckBox cb = (CheckBox) row(list, 2).findViewById(R.id.movelist_item_cb);
        assertEquals(View.VISIBLE, cb.getVisibility());
        // In edit mode an item click toggles the row's checkbox instead of opening the image.
        list.performItemClick(row(list, 2), 2, 2);
        assertTrue(cb.isChecked());
        // The second click, with a row checked, starts the deletion, and the label then reads the
        // delete string.
        edit.performClick();
        assertEquals(a.getString(R.string.navbar_button_delete_str), edit.getText().toString());

        // This waits until both the server and the adapter have lost the event.
        waitFor(() -> !serverEventIDs().contains(gone.eventID) && !ids(a.mAdapter.getData()).contains(gone.eventID));
        // The event's object must be gone from the S3 bucket and its local copy deleted.
        assertNull(s3.get(NVAppConfig.MC_BUCKETNAME_1, gone.param + ".jpg"));
        assertFalse(image.exists());
        // the list is the server's first page again
        assertEquals(serverEventIDs().subList(0, NVDeviceEventManager.PAGE_SIZE), ids(a.mAdapter.getData()));
        // Edit mode is over, so the row checkboxes are GONE again.
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.movelist_item_cb).getVisibility());
    }

    @Test
    public void noticeStaysHiddenOnceHidden() throws Exception {
        ActivityController<MoveListActivity> c = open();
        // The private popup field is read by reflection; it shows on the first open.
        PopupWindow notice = ReflectionHelpers.getField(c.get(), "noticeWindow");
        assertTrue(notice.isShowing());
        notice.getContentView().findViewById(R.id.hide_window_bt).performClick();
        assertFalse(notice.isShowing());
        // The activity is taken through its full teardown before reopening.
        c.pause().stop().destroy();

        // after a restart the saved configuration keeps it hidden
        ReflectionHelpers.setStaticField(ProfileManager.class, "instance", null);
        c = open();
        // A null field means the popup was never created this time.
        assertNull(ReflectionHelpers.getField(c.get(), "noticeWindow"));
    }

    /** Delivers a platform push intent to the app's receiver and runs the service it starts. */
    private static void deliver(Application app, Intent intent) {
        // The app's package name is added as the category before broadcasting.
        app.sendBroadcast(intent.addCategory(app.getPackageName()));
        // Idling runs the receiver, which must start GCMIntentService. That service is then built
        // and its onStartCommand run with flags 0 and start id 1.
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(GCMIntentService.class, service).create().startCommand(0, 1);
    }

    @Test
    public void pushRegistersAtSignInNotifiesAndUnregistersAtLogout() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        ((EditText) splash.findViewById(R.id.splash_username_et)).setText("alice");
        ((EditText) splash.findViewById(R.id.splash_password_et)).setText("alice123");
        splash.findViewById(R.id.splash_login_bt).performClick();
        // The login click starts a service only after sign-in finishes, so the test waits until
        // one is queued.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent register = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.ACTION_REGISTER, register.getAction());
        // The register request carries the sender id and a PendingIntent under "app".
        assertEquals(NVAppConfig.GCM_SENDER_ID, register.getStringExtra("sender"));
        assertNotNull((PendingIntent) register.getParcelableExtra("app"));

        // the platform answers with the registration id: the server holds it
        final String udid = NVBusinessUtilA.getUDID(app);
        deliver(app, new Intent(GCMIntentService.ACTION_REGISTRATION).putExtra("registration_id", "reg-42"));
        // The web server keeps push registrations per user, keyed by this device's UDID.
        waitFor(() -> "reg-42".equals(web.getPushRegistrations("alice").get(udid)));

        // a message posts a notification; the events screen clears it
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        deliver(app, new Intent(GCMIntentService.ACTION_RECEIVE).putExtra("message", "Motion at Living room"));
        // Exactly one notification must be posted, with the message as its text.
        waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1);
        assertEquals("Motion at Living room",
                shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText().toString());
        // Opening and closing the events screen must clear the notification.
        open().pause().stop().destroy();
        assertEquals(0, shadowOf(nm).getAllNotifications().size());

        // logout unregisters with the platform, the server forgets the id and the S3 keys are wiped
        assertFalse(NVBusinessUtilA.getAWSCredentialSP(app).getAll().isEmpty());
        NetViewApp.app.logout(splash, false);
        // Logout first starts the unregister request with the platform.
        assertEquals(GCMIntentService.ACTION_UNREGISTER, shadowOf(app).getNextStartedService().getAction());
        waitFor(() -> web.getPushRegistrations("alice").isEmpty());
        assertTrue(NVBusinessUtilA.getAWSCredentialSP(app).getAll().isEmpty());
    }

    @Test
    public void s3KeysAreKeptUntilTheyExpire() throws Exception {
        signIn();
        SharedPreferences sp = NVBusinessUtilA.getAWSCredentialSP(RuntimeEnvironment.getApplication());
        // Any seeded event's param works here; it is fetched under SERIAL.
        String param = web.getEvents().getJSONObject(0).getString("param");
        new AmazonClientManager(sp).downloadImage(SERIAL, param);
        // The first download obtains an access key and stores it in the preferences.
        String key = sp.getString("accessKey", null);
        assertNotNull(key);
        new AmazonClientManager(sp).downloadImage(SERIAL, param);
        // A new manager over the same preferences reuses the stored key.
        assertEquals(key, sp.getString("accessKey", null));
        // Setting the expiration to now marks the key expired, so the third download must store a
        // different one.
        sp.edit().putLong("expiration", System.currentTimeMillis()).commit();
        new AmazonClientManager(sp).downloadImage(SERIAL, param);
        assertNotEquals(key, sp.getString("accessKey", null));
    }
}
