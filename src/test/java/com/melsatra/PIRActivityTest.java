/*
 * Runs the PIR sensor screen against a local IOT cloud server and a web API server built from the
 * same seed. open() holds back the screen's AsyncTasks until after setup and the first idle, then
 * runs them on the test thread, and settle() drains the main looper until the progress dialog
 * closes. The cloud's action log records each set and get it receives, so tests check both the
 * controls shown and exactly what was sent. The last test calls the IOT client directly to check
 * which exception type each failure raises.
 */
package com.melsatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.melsatra.archos.R;
import com.melsatra.clientj.webapi.NVPasshash;
import com.melsatra.clientj.webapi.NVRestFactory;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPIChangePasswordRequest;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.common.webapi.pojo.user.NVUserCredential;
import com.melsatra.iot.client.NVIOTClient;
import com.melsatra.iot.client.NVIOTClientFactory;
import com.melsatra.iot.client.exception.NVIOTServiceException;
import com.melsatra.iot.client.exception.NVIOTUserAuthFailedException;
import com.melsatra.iot.common.model.NVRegion;
import com.melsatra.manager.ProfileManager;
import com.melsatra.misc.NVIOTClientKeyManager;
import com.melsatra.stubs.IotCloudServer;
import com.melsatra.stubs.Seed;
import com.melsatra.stubs.WebApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The PIR sensor screen against the IOT cloud stand-in, opened as My Cams opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PIRActivityTest {
    private static final String PIR = "2003000001";
    private WebApiServer web;
    private IotCloudServer cloud;

    @Before
    public void setUp() throws Exception {
        // Spinners notify their listener from layout, as on a device, not from setSelection.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // This web server is only started by the password test; the cloud server is given it as
        // its account source either way.
        web = new WebApiServer(Seed.load(), "127.0.0.1:1");
        cloud = new IotCloudServer(Seed.load(), web);
        cloud.start();
        // Set here and cleared in tearDown, so no later test sees this run's port.
        System.setProperty("nv.iot.url", "http://127.0.0.1:" + cloud.getPort());
        signIn("alice", "alice123");
    }

    @After
    public void tearDown() {
        cloud.stop();
        web.stop();
        System.clearProperty("nv.iot.url");
    }

    private static void signIn(String user, String password) {
        // Saving a credential is how a test changes the signed-in user or password.
        NVRestFactory.getKeyManager().saveUserCredential(new NVUserCredential(user, NVPasshash.of(password)));
    }

    private static PIRActivity open() {
        NVDeviceNode node = new NVDeviceNode();
        // The device ID is the serial parsed as a number. The serverAddr doubles as the region
        // name in clientErrorsAreTypedByCause.
        node.deviceID = Long.valueOf(PIR);
        node.serialNumber = PIR;
        node.deviceName = "Hall sensor";
        node.online = true;
        node.serverAddr = "127.0.0.1:9000";
        ProfileManager.getInstance().setCurrentDeviceNode(node);
        // the cloud answers after the screen's first frame, as on a device
        List<Runnable> load = new ArrayList<>();
        // overrideExecutor collects the load tasks instead of running them. reset restores the
        // default executor before those tasks run synchronously here, so any tasks they start use
        // it.
        ShadowPausedAsyncTask.overrideExecutor(load::add);
        PIRActivity a = Robolectric.buildActivity(PIRActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowPausedAsyncTask.reset();
        for (Runnable task : load) {
            task.run();
        }
        settle();
        return a;
    }

    /** Runs the main looper until the screen's progress dialog is gone (its tasks run on real threads). */
    private static void settle() {
        // Steps the looper in 20 ms slices for up to 10 s. It then runs 100 ms more so that work
        // posted as the dialog closes also lands.
        long end = System.currentTimeMillis() + 10000;
        Dialog d;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            d = ShadowDialog.getLatestDialog();
        } while (d != null && d.isShowing() && System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static boolean on(PIRActivity a, int id) {
        return ((ToggleButton) a.findViewById(id)).isChecked();
    }

    private static int pos(PIRActivity a, int id) {
        return ((Spinner) a.findViewById(id)).getSelectedItemPosition();
    }

    @Test
    public void showsTheUnitsTheCloudHoldsWithoutSendingThemBack() {
        PIRActivity a = open();
        assertTrue(on(a, R.id.beep));
        assertFalse(on(a, R.id.tone));
        assertTrue(on(a, R.id.led2));
        assertFalse(on(a, R.id.workmode));
        // These positions come from the cloud's stored units. The empty action log shows that
        // filling the controls sent nothing back.
        assertEquals(1, pos(a, R.id.bell_sp));
        assertEquals(2, pos(a, R.id.led1_sp));
        assertEquals(Collections.emptyList(), cloud.getActionLog());
    }

    @Test
    public void changingAControlSetsOnlyThatUnit() throws Exception {
        PIRActivity a = open();
        a.findViewById(R.id.beep).performClick();
        settle();
        a.findViewById(R.id.workmode).performClick();
        settle();
        ((Spinner) a.findViewById(R.id.bell_sp)).setSelection(2);
        settle();
        // Each change sends one set, for its own unit only, in click order: beep 17:1, workmode
        // 18:0, bell 17:0.
        assertEquals(Arrays.asList(PIR + " set 17:1", PIR + " set 18:0", PIR + " set 17:0"), cloud.getActionLog());
        assertEquals(0, cloud.getCloudUnit(PIR, "17:1").getInt("status"));
        assertEquals(1, cloud.getCloudUnit(PIR, "18:0").getInt("workMode"));
        assertEquals(2, cloud.getCloudUnit(PIR, "17:0").getInt("status"));
        // Units no control touched keep their seeded values.
        assertEquals(1, cloud.getCloudUnit(PIR, "17:4").getInt("status"));
        assertEquals(2, cloud.getCloudUnit(PIR, "17:3").getInt("status"));
    }

    @Test
    public void quickChangesEachSendTheirOwnValue() throws Exception {
        PIRActivity a = open();
        List<Runnable> queued = new ArrayList<>();
        // Both clicks are queued before either task runs. The cloud values then show whether each
        // task sends the value from its own click rather than the controls' later state.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        a.findViewById(R.id.beep).performClick(); // on to off
        a.findViewById(R.id.tone).performClick(); // off to on
        for (Runnable task : queued) {
            task.run();
        }
        settle();
        assertEquals(0, cloud.getCloudUnit(PIR, "17:1").getInt("status"));
        assertEquals(1, cloud.getCloudUnit(PIR, "17:2").getInt("status"));
    }

    @Test
    public void theCloudTakesTheNewPasswordAtOnce() throws Exception {
        // Changes the password through the web API and signs in with the new one; the screen must
        // still load from the cloud straight away.
        web.start();
        System.setProperty("nv.webapi.url", web.getUrl());
        NVRestFactory.getRestClient().changePassword(
                new NVRestAPIChangePasswordRequest(NVPasshash.of("alice123"), NVPasshash.of("n3w")));
        signIn("alice", "n3w");
        assertTrue(on(open(), R.id.beep));
    }

    @Test
    public void refreshAsksTheDeviceToReportThenReadsAgain() {
        PIRActivity a = open();
        // changeOnDevice alters the device side only, so the screen shows the new values only
        // after refresh. Refresh sends one get, logged with a null unit.
        cloud.changeOnDevice(PIR, "17:2", 1);
        cloud.changeOnDevice(PIR, "17:3", 0);
        a.findViewById(R.id.refresh_bt).performClick();
        settle();
        assertTrue(on(a, R.id.tone));
        assertEquals(0, pos(a, R.id.led1_sp));
        assertEquals(Collections.singletonList(PIR + " get null"), cloud.getActionLog());
    }

    @Test
    public void unreachableCloudShowsFailToGetData() {
        // With the cloud stopped, loading shows the failure toast and leaves the screen open; a
        // refresh fails again, for a second toast.
        cloud.stop();
        PIRActivity a = open();
        assertEquals("Fail to get data", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        a.findViewById(R.id.refresh_bt).performClick();
        settle();
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void clientErrorsAreTypedByCause() throws Exception {
        // This user neither owns the device nor has it shared, so the call must raise a service
        // error rather than an auth failure. The auth catch comes first so that an auth failure
        // cannot pass as the expected error.
        NVIOTClientFactory.init("k", NVIOTClientKeyManager.getInstance(RuntimeEnvironment.getApplication(), "bob",
                NVPasshash.of("bob123")));
        NVIOTClient client = NVIOTClientFactory.getInstance().getClient(NVRegion.fromName("127.0.0.1:9000"));
        try {
            client.getDevice(PIR); // bob neither owns it nor has it shared
            fail();
        } catch (NVIOTUserAuthFailedException e) {
            fail();
        } catch (NVIOTServiceException expected) {
        }
        // A wrong password against the US region must raise the auth failure.
        NVIOTClientFactory.init("k", NVIOTClientKeyManager.getInstance(RuntimeEnvironment.getApplication(), "bob", "0"));
        try {
            NVIOTClientFactory.getInstance().getClient(NVRegion.US).getDevice(PIR);
            fail();
        } catch (NVIOTUserAuthFailedException expected) {
        }
    }
}
