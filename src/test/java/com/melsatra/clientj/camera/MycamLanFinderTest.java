/*
 * Starts the stub camera network and the stub web API on loopback, points the app at them through
 * system properties, saves a login, and opens MycamActivity. It then polls the list adapter until
 * the web API list and the LAN finder results have merged. On every pass it checks that each
 * serial has only one row. Last it checks each row's fields and the online dot drawn for it: green
 * for a camera both sources know, and blue for one found only on the LAN or offline for the web
 * API.
 */
package com.melsatra.clientj.camera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.melsatra.MycamActivity;
import com.melsatra.archos.R;
import com.melsatra.clientj.webapi.NVPasshash;
import com.melsatra.clientj.webapi.NVRestFactory;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.common.webapi.pojo.user.NVUserCredential;
import com.melsatra.stubs.CameraNetwork;
import com.melsatra.stubs.Seed;
import com.melsatra.stubs.WebApiServer;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** My Cams: cameras the LAN finder reports merge with the web API's by serial; local-only ones get the blue dot. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MycamLanFinderTest {
    /**
     * Held in fields so tearDown can stop both servers even when the test fails part way.
     */
    private CameraNetwork net;
    private WebApiServer web;

    /**
     * The two system properties are process-wide, so they are cleared to keep later tests in the
     * JVM from reaching ports that are already closed.
     */
    @After
    public void tearDown() throws Exception {
        web.stop();
        net.stop();
        System.clearProperty("nv.webapi.url");
        System.clearProperty("nv.finder.port");
    }

    @Test
    public void lanCamerasMergeAndShowBlueDot() throws Exception {
        net = new CameraNetwork(Seed.load(), 0);
        net.start();
        // The web API stub is given the app server's address, which it hands out as each device's
        // serverAddr; this is checked against own.serverAddr below.
        web = new WebApiServer(Seed.load(), net.app.getAddress());
        web.start();
        // Both properties are set before the activity is built.
        System.setProperty("nv.webapi.url", web.getUrl());
        System.setProperty("nv.finder.port", String.valueOf(net.finder.getPort()));
        // Saves alice's credential so the activity can log in to the web API stub.
        NVRestFactory.getKeyManager().saveUserCredential(new NVUserCredential("alice", NVPasshash.of("alice123")));

        MycamActivity a = Robolectric.buildActivity(MycamActivity.class).setup().get();
        Map<String, Integer> rows = new HashMap<String, Integer>();
        // Deadline of 10 s for the LAN finder and web API results to arrive and merge.
        long end = System.currentTimeMillis() + 10000;
        ListAdapter list = a.mycamListView.getAdapter();
        // Loops until rows exist for the three serials and both 1000000001 and 1000000002 are
        // flagged local, or the deadline passes; the assertions after the loop then report what
        // was missing.
        while (!(rows.containsKey("1000000004") && rows.containsKey("1000000001") && rows.containsKey("1000000002")
                && ((NVDeviceNode) list.getItem(rows.get("1000000001"))).isLocal
                && ((NVDeviceNode) list.getItem(rows.get("1000000002"))).isLocal) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            // Runs whatever the background lookups posted to the main thread, so the adapter
            // reflects them.
            shadowOf(Looper.getMainLooper()).idle();
            // The map is rebuilt from scratch on each pass, since rows can move as results merge.
            rows.clear();
            for (int i = 0; i < list.getCount(); i++) {
                Object o = list.getItem(i);
                if (o instanceof NVDeviceNode) {
                    NVDeviceNode n = (NVDeviceNode) o;
                    // put returns the earlier row for a serial it has already seen, so a second
                    // row for the same camera fails here.
                    assertNull("one row a serial", rows.put(n.serialNumber, i));
                }
            }
        }
        // A camera known to both sources keeps the web API's serverAddr but takes the LAN address
        // and the local flag.
        NVDeviceNode own = (NVDeviceNode) list.getItem(rows.get("1000000001"));
        assertTrue(own.isLocal);
        assertEquals(net.cameraAddrs.get("1000000001"), own.address);
        assertEquals(net.app.getAddress(), own.serverAddr);
        assertEquals(R.drawable.green_dot, dot(a, list, rows.get("1000000001")));

        // A camera seen only on the LAN has no serverAddr.
        NVDeviceNode local = (NVDeviceNode) list.getItem(rows.get("1000000004"));
        assertTrue(local.isLocal && local.serverAddr == null);
        assertEquals(net.cameraAddrs.get("1000000004"), local.address);
        assertEquals(R.drawable.blue_dot, dot(a, list, rows.get("1000000004")));
        // offline for the web API but found on the LAN: blue, as on the camera screen
        assertEquals(R.drawable.blue_dot, dot(a, list, rows.get("1000000002")));
        // A web API device that the loop did not wait for is also listed.
        assertTrue(rows.containsKey("2003000001"));
        a.finish();
    }

    /**
     * Builds the row view with no view to reuse, finds its online ImageView, and returns the
     * resource id the drawable was made from, read through its Robolectric shadow.
     */
    private static int dot(MycamActivity a, ListAdapter list, int position) {
        ImageView dot = (ImageView) list.getView(position, null, a.mycamListView).findViewById(R.id.mycam_item_online_id);
        return shadowOf(dot.getDrawable()).getCreatedFromResId();
    }
}
