/*
 * Drives the app's screens under Robolectric against a local app server and web API server that
 * are started before each test, and checks each user job end to end: signing in, the owned and
 * shared device lists, the add-camera wizard, the More screen, changing the password and the
 * partners page. Screens are opened through open, which records each controller so that tearDown
 * can destroy them before it stops the servers. Work that a screen starts finishes asynchronously,
 * so waitFor idles the main looper repeatedly until a condition holds, and alert and started are
 * built on it. Credentials persist in the key manager, where signIn writes them and tests read
 * them back.
 */
package com.melsatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import com.melsatra.android.common.NVBusinessUtilA;
import com.melsatra.archos.R;
import com.melsatra.clientj.webapi.NVKeyManager;
import com.melsatra.clientj.webapi.NVPasshash;
import com.melsatra.clientj.webapi.NVRestFactory;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPIAddDeviceRequest;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPIAddUserPNSInfoRequest;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPIChangePasswordRequest;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPIGetDevicesRequest;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPILoginRequest;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.common.webapi.pojo.user.NVUserCredential;
import com.melsatra.stubs.AppServer;
import com.melsatra.stubs.Seed;
import com.melsatra.stubs.TransferServer;
import com.melsatra.stubs.WebApiServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

/** The web API jobs, each from the screen the app opens, against the web API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WebApiJobsTest {
    /**
     * Loaded once per test and handed to both servers, so that both serve the same accounts and
     * devices.
     */
    private JSONObject seed;
    private AppServer app;
    private WebApiServer web;
    /** Every screen a test opens, destroyed after it so that no timer of it outlives the test. */
    private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

    @Before
    public void setUp() throws Exception {
        seed = Seed.load();
        app = new AppServer(seed, new HashMap<String, String>(), new TransferServer());
        app.start();
        // The app server is started first because the web API server is given its address.
        web = new WebApiServer(seed, app.getAddress());
        web.start();
        // Published as a system property before any test opens a screen.
        System.setProperty("nv.webapi.url", web.getUrl());
        // Binding a UDP socket to port 0 lets the system pick a free port. The socket is closed at
        // once, so that only the port number is passed on, as nv.finder.port.
        DatagramSocket free = new DatagramSocket(0);
        System.setProperty("nv.finder.port", String.valueOf(free.getLocalPort()));
        free.close();
        // Clears the record of the latest dialog, so that alert cannot pick up a dialog left over
        // from an earlier test.
        ShadowDialog.reset();
    }

    @After
    public void tearDown() throws Exception {
        // Screens are torn down before the servers. The servers then stop in the reverse of their
        // start order.
        for (ActivityController<?> c : screens) {
            c.pause().stop().destroy();
        }
        web.stop();
        app.stop();
    }

    // ---- helpers ----

    private static NVKeyManager keys() {
        return NVRestFactory.getKeyManager();
    }

    /**
     * Stores a credential holding the password's passhash directly in the key manager, which skips
     * the sign-in screen. Tests call it before they open any screen that needs a user.
     */
    private static void signIn(String user, String password) {
        keys().saveUserCredential(new NVUserCredential(user, NVPasshash.of(password)));
    }

    /**
     * Idles the main looper once before the first check, so that results already posted are
     * delivered. It then polls every 20 ms, idling each time, and fails with "timed out" once 15
     * seconds have passed. The condition is always checked at least once.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The newest alert that is not a progress dialog, once it shows; its message. */
    private static String alert() throws Exception {
        // ProgressDialog is a subclass of AlertDialog, so it is excluded. This keeps the spinner
        // shown during a request from being taken as the answer.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
        // String.valueOf turns a null message into the text "null", so the result is compared as
        // text rather than throwing here.
        return String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
    }

    /**
     * Needs the latest dialog to be a showing AlertDialog. After the click, reset clears the
     * latest dialog, so the next alert waits for a new dialog instead of returning this one again.
     */
    private static void press(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        ShadowDialog.reset();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until the activity has queued a start and then consumes it, so successive calls see
     * successive intents.
     */
    private static Intent started(Activity a) throws Exception {
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private <T extends Activity> T open(Class<T> c, Intent intent) {
        // setup takes the screen through create, start and resume. The controller is kept so that
        // tearDown can destroy it.
        ActivityController<T> controller = Robolectric.buildActivity(c, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    @SuppressWarnings("unchecked")
    private <T extends Activity> T open(Intent intent) throws Exception {
        // The intent needs an explicit component, such as the launcher intent or one that a screen
        // has started. Its class name picks the activity to build.
        return open((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Idling after the click runs whatever the click posted before the test checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Row texts of a list with the pull-to-refresh header at 0. */
    private static List<String> rows(ListView list, int textId) {
        List<String> names = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        // Starts at 1 to skip the header. For example, an adapter count of 5 gives 4 names.
        for (int i = 1; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter build a fresh row each time, so the text
            // reflects the adapter's current data.
            names.add(((TextView) adapter.getView(i, null, list).findViewById(textId)).getText().toString());
        }
        return names;
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static int dot(View row) {
        // Returns the resource id that the status drawable was created from, for comparison with
        // R.drawable.green_dot or R.drawable.red_dot.
        return shadowOf(((ImageView) row.findViewById(R.id.mycam_item_online_id)).getDrawable()).getCreatedFromResId();
    }

    private static void longPress(ListView list, int position) {
        // Calls the listener directly with a freshly built row, passing the position as the id,
        // then idles so that any dialog the listener posts is shown.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> serverDevices(NVRestAPIGetDevicesRequest.NVGetDevicesCallType type) throws Exception {
        List<String> names = new ArrayList<String>();
        // Queries the server through the app's REST client, apart from any screen, so a test can
        // check that a change reached the server.
        for (NVDeviceNode n : NVRestFactory.getRestClient().getDevices(
                new NVRestAPIGetDevicesRequest(type, NVRestAPIGetDevicesRequest.NVGetDevicesCallVersion.v1)).devices) {
            names.add(n.deviceName);
        }
        return names;
    }

    private static Intent launcher() {
        // The intent the home screen would start. The tests expect it to resolve to
        // SplashScreenActivity.
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    private MycamActivity myCams() throws Exception {
        MycamActivity mycam = open(MycamActivity.class, null);
        // Four rows are the devices that the seed gives alice. Tests that start here rely on that
        // count.
        waitFor(() -> rows(mycam.mycamListView, R.id.mycam_item_dname_id).size() == 4);
        return mycam;
    }

    // ---- jobs ----

    @Test
    public void signInOpensMainTabsAndAWrongPasswordOnlyAnError() throws Exception {
        SplashScreenActivity splash = open(launcher());
        type(splash, R.id.splash_username_et, "alice");
        type(splash, R.id.splash_password_et, "wrong");
        click(splash, R.id.splash_login_bt);
        // A wrong password shows the invalid-credential message, starts nothing and stores no
        // credential.
        assertEquals(str(R.string.rr_err_credential_invalid), alert());
        assertNull(shadowOf(splash).peekNextStartedActivity());
        assertNull(keys().loadUserCredential());

        press(DialogInterface.BUTTON_POSITIVE);
        type(splash, R.id.splash_password_et, "alice123");
        click(splash, R.id.splash_login_bt);
        // The correct password opens the main tabs, finishes the splash screen and stores the
        // password's passhash.
        assertEquals(NetViewActivity.class.getName(), started(splash).getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertEquals(NVPasshash.of("alice123"), keys().loadUserCredential().passhash);

        // the next start goes straight to the main tabs
        SplashScreenActivity again = open(launcher());
        assertEquals(NetViewActivity.class.getName(), started(again).getComponent().getClassName());
    }

    @Test
    public void unreachableServerShowsTheNetworkError() throws Exception {
        // With the web API server stopped, sign-in cannot connect. The network error shows and
        // nothing is stored.
        web.stop();
        SplashScreenActivity splash = open(launcher());
        type(splash, R.id.splash_username_et, "alice");
        type(splash, R.id.splash_password_et, "alice123");
        click(splash, R.id.splash_login_bt);
        assertEquals(str(R.string.rr_err_network_error), alert());
        assertNull(keys().loadUserCredential());
    }

    @Test
    public void myCamsListsOwnedDevicesAndARefreshShowsOneAddedOnTheServer() throws Exception {
        signIn("alice", "alice123");
        MycamActivity mycam = myCams();
        ListView list = mycam.mycamListView;
        List<String> names = rows(list, R.id.mycam_item_dname_id);
        assertTrue(names.containsAll(Arrays.asList("Living room", "Garden", "Hall sensor", "Desk lamp")));
        // Adding 1 skips the header row. Living room is expected with the green dot and Garden
        // with the red one.
        assertEquals(R.drawable.green_dot, dot(row(list, 1 + names.indexOf("Living room"))));
        assertEquals(R.drawable.red_dot, dot(row(list, 1 + names.indexOf("Garden"))));
        TextView updated = (TextView) row(list, 0).findViewById(R.id.pull_to_refresh_updated_at);
        assertTrue(updated.getText().toString().startsWith(str(R.string.pulltorefresh_last_update)));

        // The device is added on the server behind the screen's back, so only a refresh can reveal
        // it.
        NVRestFactory.getRestClient().addDevice(new NVRestAPIAddDeviceRequest("1000000004", "Porch"));
        // Clearing the last-update text lets the next check prove that the refresh wrote it again.
        updated.setText("");
        mycam.mycamListView.clickRefresh();
        waitFor(() -> rows(list, R.id.mycam_item_dname_id).contains("Porch"));
        assertTrue(updated.getText().toString().startsWith(str(R.string.pulltorefresh_last_update)));

        // leaving the screen while the list loads: the load runs again on return
        PausedExecutorService background = new PausedExecutorService();
        // Holds AsyncTask background work until runAll, so the refresh is still pending while the
        // screen pauses and resumes.
        ShadowPausedAsyncTask.overrideExecutor(background);
        mycam.mycamListView.clickRefresh();
        screens.get(0).pause().resume();
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        // Five rows means the four seeded devices plus Porch, loaded after the screen resumed.
        assertEquals(5, rows(list, R.id.mycam_item_dname_id).size());
    }

    @Test
    public void tappingADeviceOpensTheScreenItsSerialNames() throws Exception {
        signIn("alice", "alice123");
        MycamActivity mycam = myCams();
        ListView list = mycam.mycamListView;
        List<String> names = rows(list, R.id.mycam_item_dname_id);
        // Each device name is paired with the screen that a tap on its row must start.
        String[][] routes = { { "Living room", OwnCameraActivity.class.getName() },
                { "Hall sensor", PIRActivity.class.getName() }, { "Desk lamp", SmartSwitchActivity.class.getName() } };
        for (String[] route : routes) {
            int p = 1 + names.indexOf(route[0]);
            list.performItemClick(row(list, p), p, p);
            assertEquals(route[1], started(mycam).getComponent().getClassName());
        }
        // the device screens: title bar with the name and online state, and a back button
        Activity lamp = open(SmartSwitchActivity.class, null);
        assertEquals("Desk lamp", ((TextView) lamp.findViewById(R.id.navbar_label_tv)).getText().toString());
        assertEquals(str(R.string.camera_status_online), ((TextView) lamp.findViewById(R.id.smart_device_online_tv)).getText().toString());
        click(lamp, R.id.navbar_back_button_tv);
        assertTrue(lamp.isFinishing());
    }

    @Test
    public void longPressRemovesAnOwnedDeviceOnTheServer() throws Exception {
        signIn("alice", "alice123");
        MycamActivity mycam = myCams();
        ListView list = mycam.mycamListView;
        longPress(list, 1 + rows(list, R.id.mycam_item_dname_id).indexOf("Garden"));
        // The confirmation message ends with the name of the device that was long-pressed.
        assertTrue(alert().endsWith("Garden"));
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> rows(list, R.id.mycam_item_dname_id).size() == 3);
        assertFalse(rows(list, R.id.mycam_item_dname_id).contains("Garden"));
        // The removal must also reach the server's list of owned devices.
        assertFalse(serverDevices(NVRestAPIGetDevicesRequest.NVGetDevicesCallType.owned).contains("Garden"));
    }

    @Test
    public void myViewsListsSharedDevicesOpensThemInShareModeAndRemovesTheShare() throws Exception {
        signIn("alice", "alice123");
        MyviewActivity myview = open(MyviewActivity.class, null);
        ListView list = myview.myviewListView;
        waitFor(() -> rows(list, R.id.myview_item_dname_id).contains("Front door"));
        // Row 1 is the first device after the header. Its owner column shows bob.
        assertEquals("bob", ((TextView) row(list, 1).findViewById(R.id.myview_item_oname_id)).getText().toString());

        list.performItemClick(row(list, 1), 1, 1);
        Intent camera = started(myview);
        assertEquals(OwnCameraActivity.class.getName(), camera.getComponent().getClassName());
        // The default of 1 makes a missing extra fail. Share mode is expected as 2.
        assertEquals(2, camera.getIntExtra("key_for_camera_mode", 1));

        longPress(list, 1);
        press(DialogInterface.BUTTON_POSITIVE);
        // Confirming the removal empties the list, and the server keeps no shared device either.
        waitFor(() -> rows(list, R.id.myview_item_dname_id).isEmpty());
        assertTrue(serverDevices(NVRestAPIGetDevicesRequest.NVGetDevicesCallType.shared).isEmpty());
    }

    @Test
    public void addCameraWizardAddsTheCameraOnTheServer() throws Exception {
        signIn("alice", "alice123");
        MycamActivity mycam = myCams();
        click(mycam, R.id.navbar_next_button_tv);
        Activity step1 = open(started(mycam));
        // Three serial numbers are tried in turn: "12" fails the length check, "1999999999" is not
        // found on the server, and "1000000004" is accepted.
        type(step1, R.id.camera_id_et, "12");
        click(step1, R.id.navbar_next_button_tv);
        assertEquals(NVBusinessUtilA.getMessageByUtilCode(NVBusinessUtilA.CODE_CAMERA_ID_LENGTH, step1), alert());
        press(DialogInterface.BUTTON_POSITIVE);
        type(step1, R.id.camera_id_et, "1999999999");
        click(step1, R.id.navbar_next_button_tv);
        assertEquals(str(R.string.rr_err_device_not_found), alert());
        press(DialogInterface.BUTTON_POSITIVE);
        type(step1, R.id.camera_id_et, "1000000004");
        click(step1, R.id.navbar_next_button_tv);
        Intent toStep2 = started(step1);
        // Step 2 receives the id "1004", not the serial number that was typed.
        assertEquals("1004", toStep2.getStringExtra("deviceId"));

        Activity step2 = open(toStep2);
        click(step2, R.id.navbar_next_button_tv);
        // Next with an empty name shows the empty-name message before any request is made.
        assertEquals(NVBusinessUtilA.getMessageByUtilCode(NVBusinessUtilA.CODE_CAMERA_NAME_EMPTY, step2), alert());
        press(DialogInterface.BUTTON_POSITIVE);
        type(step2, R.id.camera_name_et, "Porch");
        click(step2, R.id.navbar_next_button_tv);
        Intent toStep3 = started(step2);
        // After naming, step 3 receives the camera's firmware version, "0000040101".
        assertEquals("0000040101", toStep3.getStringExtra(AddCameraStep3Activity.KEY_FOR_ROMVERSIONS));

        Activity step3 = open(toStep3);
        click(step3, R.id.addcamstep3_qrcode_rl);
        // With this firmware the QR choice only shows the unsupported notice. Next still leads on
        // to step 4.
        assertEquals(str(R.string.addcamstep3_unsupport_qrconfig), alert());
        press(DialogInterface.BUTTON_POSITIVE);
        click(step3, R.id.navbar_next_button_tv);
        Intent toStep4 = started(step3);

        Activity step4 = open(toStep4);
        TextView version = (TextView) step4.findViewById(R.id.addcamstep4_firmware_version_tv);
        // The firmware text is filled in asynchronously, so the test waits until it ends with the
        // version passed along.
        waitFor(() -> version.getText().toString().endsWith("0000040101"));
        assertEquals(str(R.string.camera_status_online), ((TextView) step4.findViewById(R.id.camera_status_tv)).getText().toString());
        assertEquals(str(R.string.addCamstep3_firmware_not_latest), ((TextView) step4.findViewById(R.id.addcamstep4_firmware_status)).getText().toString());
        click(step4, R.id.help_rl);
        assertEquals(AddCameraHelpActivity.class.getName(), started(step4).getComponent().getClassName());
        // Reset to false, so that the check below proves the submit set it.
        MycamActivity.needRefresh = false;
        click(step4, R.id.navbar_next_button_tv);
        assertEquals(str(R.string.addcamstep4_update_notice), alert());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(step4.isFinishing());
        assertTrue(MycamActivity.needRefresh);
        assertTrue(serverDevices(NVRestAPIGetDevicesRequest.NVGetDevicesCallType.owned).contains("Porch"));

        // a second submit: the server's refusal in the warning dialog
        Activity again = open(toStep4);
        click(again, R.id.navbar_next_button_tv);
        assertEquals(str(R.string.rr_err_device_already_added), alert());

        // leaving while a submit runs: its dialog goes with the screen, and its answer shows nowhere
        press(DialogInterface.BUTTON_POSITIVE);
        PausedExecutorService background = new PausedExecutorService();
        // Background work is held again, so the submit is still running when its screen is
        // destroyed.
        ShadowPausedAsyncTask.overrideExecutor(background);
        click(open(toStep4), R.id.navbar_next_button_tv);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Taken out of screens, so that tearDown does not destroy this screen a second time.
        screens.remove(screens.size() - 1).pause().stop().destroy();
        assertFalse(progress.isShowing());
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog is still the progress one, which shows that the late answer opened no
        // new dialog.
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void moreShowsTheUserOffersTheNewerVersionAndLogsOut() throws Exception {
        signIn("alice", "alice123");
        // Registers push info for this device's UDID, so the final check can show that logging out
        // removed it.
        String udid = NVBusinessUtilA.getUDID(RuntimeEnvironment.getApplication());
        NVRestAPIAddUserPNSInfoRequest push = new NVRestAPIAddUserPNSInfoRequest();
        push.udid = udid;
        push.regID = "reg-1";
        NVRestFactory.getRestClient().addUserPNSInfo(push);
        MoreActivity more = open(MoreActivity.class, null);
        assertEquals(str(R.string.more_username_pre_str) + "alice", ((TextView) more.findViewById(R.id.more_username_id)).getText().toString());
        // The app's version is "1.0". The update check then offers a newer one and, on the
        // positive button, opens the download URL in a browser.
        assertEquals("1.0", ((TextView) more.findViewById(R.id.more_version_id)).getText().toString());

        click(more, R.id.more_version_check_rl);
        assertEquals(str(R.string.more_update_notice), alert());
        press(DialogInterface.BUTTON_POSITIVE);
        Intent browser = started(more);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(str(R.string.more_app_down_url)), browser.getData());

        click(more, R.id.more_logout_rl);
        assertEquals(str(R.string.more_logout_warning_str), alert());
        press(DialogInterface.BUTTON_POSITIVE);
        // Logging out clears the stored credential asynchronously, so the test waits for it before
        // checking that the screen finishes.
        waitFor(() -> keys().loadUserCredential() == null);
        assertTrue(more.isFinishing());
        // Logging out also removed alice's push registration on the server.
        assertTrue(web.getPushRegistrations("alice").isEmpty());
    }

    @Test
    public void changePasswordNeedsTheOldOneAndStoresTheNew() throws Exception {
        signIn("alice", "alice123");
        MoreActivity more = open(MoreActivity.class, null);
        click(more, R.id.more_repassword_rl);
        Activity change = open(started(more));
        type(change, R.id.changepwd_old_et, "alice123");
        type(change, R.id.changepwd_new_et, "n3w");
        type(change, R.id.changepwd_repeat_et, "n4w");
        click(change, R.id.navbar_next_button_tv);
        // A repeat that differs from the new password is caught by the screen itself.
        assertEquals(str(R.string.changepwd_not_match_str), alert());
        press(DialogInterface.BUTTON_POSITIVE);
        type(change, R.id.changepwd_old_et, "wrong");
        type(change, R.id.changepwd_repeat_et, "n3w");
        click(change, R.id.navbar_next_button_tv);
        // A wrong old password is refused with the invalid-credential message.
        assertEquals(str(R.string.rr_err_credential_invalid), alert());
        press(DialogInterface.BUTTON_POSITIVE);
        type(change, R.id.changepwd_old_et, "alice123");
        click(change, R.id.navbar_next_button_tv);
        waitFor(change::isFinishing);
        // On success the screen finishes and the stored passhash becomes the new one.
        assertEquals(NVPasshash.of("n3w"), keys().loadUserCredential().passhash);
        // Signing in with the new passhash checks that the server holds it as well.
        NVRestFactory.getRestClient().login(new NVRestAPILoginRequest("alice", NVPasshash.of("n3w")));

        // the update check with no server answering
        web.stop();
        click(more, R.id.more_version_check_rl);
        // With no server answering, the update check shows the local request error.
        assertEquals(str(R.string.local_err_invalid_requestmaker), alert());
    }

    @Test
    public void aCredentialTheServerNoLongerTakesLeadsBackToSignIn() throws Exception {
        signIn("alice", "alice123");
        // Changing the password directly on the server makes the stored credential stale before
        // any screen opens.
        NVRestFactory.getRestClient().changePassword(
                new NVRestAPIChangePasswordRequest(NVPasshash.of("alice123"), NVPasshash.of("elsewhere")));
        MycamActivity mycam = open(MycamActivity.class, null);
        // The list screen shows the mismatch message. Confirming it clears the credential and
        // starts the sign-in screen.
        assertEquals(str(R.string.rr_err_user_pwd_not_match_login), alert());
        press(DialogInterface.BUTTON_POSITIVE);
        Intent signIn = started(mycam);
        assertEquals(SplashScreenActivity.class.getName(), signIn.getComponent().getClassName());
        assertNull(keys().loadUserCredential());
        Activity form = open(signIn);
        // Without a credential the sign-in form stays: its button is visible and nothing else is
        // started.
        assertEquals(View.VISIBLE, form.findViewById(R.id.splash_login_bt).getVisibility());
        assertNull(shadowOf(form).peekNextStartedActivity());
    }

    @Test
    public void partnersShowsTheOnlinePageAndTheLocalOneWithoutServer() throws Exception {
        String online = str(R.string.partners_online_url);
        // A second server listens on the port of the partners online URL, so that page can be
        // loaded. It is stopped in finally even if the checks fail.
        WebApiServer pages = new WebApiServer(seed, app.getAddress(), Uri.parse(online).getPort());
        pages.start();
        try {
            Activity partners = open(PartnersActivity.class, null);
            WebView view = (WebView) partners.findViewById(R.id.partners_webview);
            waitFor(() -> shadowOf(view).getLastLoadedUrl() != null);
            assertEquals(online, shadowOf(view).getLastLoadedUrl());
        } finally {
            pages.stop();
        }
        // With that server stopped, the screen loads the local page instead.
        Activity partners = open(PartnersActivity.class, null);
        WebView view = (WebView) partners.findViewById(R.id.partners_webview);
        waitFor(() -> shadowOf(view).getLastLoadedUrl() != null);
        assertEquals(str(R.string.partners_local_url), shadowOf(view).getLastLoadedUrl());
    }
}
