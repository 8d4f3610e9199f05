/*
 * Runs NVCameraControllerV3, as NVCameraControlFactory builds it, against a stub camera network on
 * loopback. The tests cover a LAN config session, then live, replay and download media, and a
 * fallback to the transfer server when the LAN address refuses. They also cover an offline device
 * and channel, plugin, audio, frame and counter traffic. Rec turns the callbacks into strings and
 * lists that the test thread polls through waitFor, which fails after 8 s. The network and the
 * camera cam are shared by all tests, so a test clears cam.receivedUnits before it asserts on
 * them.
 */
package com.melsatra.clientj.camera;

import static org.junit.Assert.*;

import com.belvenix.util.common.ReturnResult;
import com.melsatra.clientj.camera.control.*;
import com.melsatra.clientj.camera.media.NVCameraChannelInfo;
import com.melsatra.clientj.camera.media.NVCameraChannelInfo.NVMediaChannelMediaType;
import com.melsatra.clientj.camera.media.NVCameraMediaFrame;
import com.melsatra.clientj.camera.plugin.NVCameraPluginInfo;
import com.melsatra.clientj.camera.plugin.NVCameraPluginInfo.NVCameraPluginType;
import com.melsatra.clientj.camera.plugin.params.*;
import com.melsatra.clientj.webapi.NVKeyManager;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.common.webapi.pojo.user.NVUserCredential;
import com.melsatra.stubs.CameraNetwork;
import com.melsatra.stubs.CameraServer;
import com.melsatra.stubs.Seed;
import com.melsatra.stubs.WebApiServer;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.ByteBuffer;
import java.util.*;
import java.util.concurrent.Callable;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The camera jobs through NVCameraControllerV3 as NVCameraControlFactory makes it, against the stand-ins. */
public class NVCameraControllerV3Test {
    /**
     * A fixed credential for alice; save and wipe do nothing, so no test writes stored state.
     */
    static final NVKeyManager KEYS = new NVKeyManager() {
        public NVUserCredential loadUserCredential() { return new NVUserCredential("alice", "h"); }
        public void saveUserCredential(NVUserCredential c) { }
        public void wipeAll() { }
    };
    static CameraNetwork net;
    static CameraServer cam;

    @BeforeClass
    public static void up() throws Exception {
        // One camera network serves the whole class and is stopped in down.
        net = new CameraNetwork(Seed.load(), 0);
        net.start();
        // The app server asks this web API stub whether the user may use a device; with no
        // accounts set, each transfer allocation is refused as a user mismatch.
        net.app.setAccounts(new WebApiServer(Seed.load(), net.app.getAddress()));
        cam = net.cameras.get("1000000001");
    }

    @AfterClass
    public static void down() throws Exception {
        net.stop();
    }

    /** Records what the controller reports. */
    static class Rec implements NVCameraControlCallbackInterf {
        /**
         * Synchronized because the controller adds to these lists while the test thread reads them
         * in waitFor.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<>());
        final List<NVCameraMediaFrame> video = Collections.synchronizedList(new ArrayList<>());
        final List<NVCameraPluginInfo> plugins = Collections.synchronizedList(new ArrayList<>());
        /**
         * Events are plain strings so waitEvent can match them exactly, e.g. onCommandResult(1,
         * OK) gives "result 1 OK".
         */
        public void onConnected(NVCameraConnectionType t) { events.add("connected " + t); }
        public void onDisconnected(NVCameraConnectionType t) { events.add("closed " + t); }
        public void onTransferLogin(ReturnResult r) { events.add("tran " + r); }
        public void onCommandResult(int u, ReturnResult r) { events.add("result " + u + " " + r); }
        public void onChannelInfos(List<NVCameraChannelInfo> c) { events.add("channels " + c.size()); }
        public void onPluginInfo(NVCameraPluginInfo i) { plugins.add(i); }
        public void onAudioDirection(NVCameraAudioDirection d) { events.add("audio " + d); }
        public void onReplayTime(long s) { events.add("replay " + s); }
        public void onSDCardState(int s) { events.add("sd " + s); }
        /**
         * Only video frames are kept; audio frames are dropped.
         */
        public void onMediaFrame(NVCameraMediaFrame f) { if (f.mediaType == NVMediaChannelMediaType.VIDEO) video.add(f); }
        /**
         * Only the video figure is kept, which the counter test matches with "count [3-9]".
         */
        public void onStreamCount(NVStreamCounterInterf.NVStreamCounterResultFormat f, long t, long v, long a) { events.add("count " + v); }
    }

    static NVDeviceNode node(String serial, String key, String address) {
        NVDeviceNode n = new NVDeviceNode();
        n.serialNumber = serial;
        n.key = key;
        n.address = address;
        // serverAddr is always the app server, so any controller can fall back to a transfer
        // session.
        n.serverAddr = net.app.getAddress();
        return n;
    }

    /**
     * Polls every 50 ms; once 8 s have passed the next false result fails with "timed out".
     */
    static void waitFor(Callable<Boolean> c) throws Exception {
        long end = System.currentTimeMillis() + 8000;
        while (!c.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** Selectors open in this process: a connector holds its own and its processor's until it is disposed. */
    static int selectors() {
        int n = 0;
        // Relies on Linux /proc/self/fd; descriptors that close between the listing and
        // readSymbolicLink throw and are skipped.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                n += Files.readSymbolicLink(fd.toPath()).toString().contains("eventpoll") ? 1 : 0;
            } catch (IOException gone) {
            }
        }
        return n;
    }

    static void waitEvent(Rec r, String e) throws Exception {
        waitFor(() -> r.events.contains(e));
    }

    @Test
    public void lanConfigLiveReplayDownload() throws Exception {
        NVDeviceNode n = node("1000000001", "a148faa8d76b100a", cam.getAddress());
        Rec r = new Rec();
        NVCameraControllerInterf c = NVCameraControlFactory.createController(KEYS, n, r);
        // Cleared so the list holds only the units this test sends.
        cam.receivedUnits.clear();
        assertTrue(c.connectConfig());
        assertEquals(NVCameraConnectionType.TCP_LAN, c.getCurrnetConnectionType());
        waitEvent(r, "result 1 OK");
        // A config session sends the login unit (type 1) alone and reports its result.
        assertEquals(Arrays.asList(1), cam.receivedUnits);
        c.closeConnection();

        r = new Rec();
        c = NVCameraControlFactory.createController(KEYS, n, r);
        assertTrue(c.connectMedia(1, null, null, null));
        Rec live = r;
        waitFor(() -> live.video.size() >= 3);
        // The config session's login is still in the list, so the media session added units 1, 3
        // and 6.
        assertEquals(Arrays.asList(1, 1, 3, 6), cam.receivedUnits);
        // One report per plugin type arrives once media is connected.
        assertEquals(5, r.plugins.size());
        NVCameraMediaFrame f = r.video.get(0);
        // jcodec works in 16-pixel macroblocks, so the 120 rows are padded to 128 in the buffer;
        // the cropped size gives back 160 by 120.
        Picture p = new H264Decoder().decodeFrame(ByteBuffer.wrap(f.data), Picture.create(160, 128, ColorSpace.YUV420J).getData());
        assertEquals(160, p.getCroppedWidth());
        assertEquals(120, p.getCroppedHeight());
        assertTrue(r.video.get(2).timestamp > f.timestamp);
        c.closeConnection();

        // Current time cut to whole seconds, less one second: 12345 ms gives 12000 and then 11000,
        // so the replay start is a whole second in the past.
        long start = System.currentTimeMillis() / 1000 * 1000 - 1000;
        // Task 2 is replay (the select unit writes REPLAY as 2); only it must report a replay
        // time, in seconds.
        for (int task : new int[] {2, 4}) {
            final Rec rr = new Rec();
            c = NVCameraControlFactory.createController(KEYS, n, rr);
            assertTrue(c.connectMedia(task, null, start, null));
            waitEvent(rr, "sd 2");
            // The first card state reported is 1, before the 2 that waitEvent waited for.
            assertEquals("sd 1", rr.events.stream().filter(e -> e.startsWith("sd")).findFirst().get());
            assertEquals(task == 2, rr.events.contains("replay " + start / 1000));
            // The first recorded frame starts exactly at the requested start time.
            assertEquals(start, rr.video.get(0).timestamp);
            assertTrue(rr.video.size() >= 4);
            c.closeConnection();
        }
    }

    @Test
    public void replayWithoutACardReportsIt() throws Exception {
        Rec r = new Rec();
        NVCameraControllerInterf c = NVCameraControlFactory.createController(KEYS,
                node("1000000002", "1122334455667788", net.cameras.get("1000000002").getAddress()), r);
        // Camera 1000000002 has no card, so a replay request must end with card state 0.
        assertTrue(c.connectMedia(2, null, System.currentTimeMillis() - 60000, null));
        waitEvent(r, "sd 0");
        c.closeConnection();
    }

    @Test
    public void transferWhenLanUnreachable() throws Exception {
        // Binding port 0 and closing at once gives a local address that refuses connections.
        ServerSocket s = new ServerSocket(0);
        String closed = "127.0.0.1:" + s.getLocalPort();
        s.close();
        // Selector count before the LAN attempt, compared after closeConnection.
        int selectors = selectors();
        final Rec r = new Rec();
        NVCameraControllerInterf c = NVCameraControlFactory.createController(KEYS, node("1000000001", "a148faa8d76b100a", closed), r);
        assertTrue(c.connectMedia(1, null, null, null));
        // With the LAN refused the controller is on the transfer connection by the time
        // connectMedia returns true.
        assertEquals(NVCameraConnectionType.TCP_TRAN, c.getCurrnetConnectionType());
        waitEvent(r, "tran OK");
        waitFor(() -> r.video.size() >= 2 && r.plugins.size() == 5);
        c.closeConnection();
        // the refused LAN attempt left nothing open
        waitFor(() -> selectors() <= selectors);

        long t0 = System.currentTimeMillis();
        // A device that is offline.
        assertFalse(NVCameraControlFactory.createController(KEYS, node("1000000002", "1122334455667788", null), new Rec()).connectMedia(1, null, null, null));
        // With no address, connectMedia must return false, and within 10 s.
        assertTrue(System.currentTimeMillis() - t0 < 10000);
    }

    @Test
    public void channelsPluginsAudioFramesCounters() throws Exception {
        final Rec r = new Rec();
        NVCameraControllerInterf c = NVCameraControlFactory.createController(KEYS, node("1000000001", "a148faa8d76b100a", cam.getAddress()), r);
        assertTrue(c.connectMedia(1, null, null, null));
        assertTrue(c.readChannels());
        waitEvent(r, "channels 1");
        // The single channel offers video first, then audio.
        assertEquals(Arrays.asList(NVMediaChannelMediaType.VIDEO, NVMediaChannelMediaType.AUDIO), c.getCurrentChannelInfos().get(0).mediaTypes);

        assertTrue(c.changeChannel(Collections.singletonMap(NVMediaChannelMediaType.VIDEO, 2), null, null));
        // Width 96 marks frames from video stream 2, so waiting for it proves the switch took
        // effect.
        waitFor(() -> !r.video.isEmpty() && r.video.get(r.video.size() - 1).width == 96);

        // Waits out the five reports sent on connect and clears them, so only the replies to the
        // writes below are counted.
        waitFor(() -> r.plugins.size() == 5);
        r.plugins.clear();
        Object[] params = {new NVCameraPluginParamPTZ(), new NVCameraPluginParamFlip(true), new NVCameraPluginParamLight(true),
                new NVCameraPluginParamAudio(false), new NVCameraPluginParamLullaby(NVCameraPluginParamLullaby.NVCameraPluginLullabyName.SONG3)};
        ((NVCameraPluginParamPTZ) params[0]).leftDegree = 10;
        // Each param is paired with the plugin type at the same position in
        // NVCameraPluginType.values(), so the array must follow the enum's declaration order, as
        // the casts below also assume.
        for (int i = 0; i < params.length; i++) {
            NVCameraPluginInfo info = new NVCameraPluginInfo();
            info.type = NVCameraPluginType.values()[i];
            info.param = params[i];
            assertTrue(c.writePluginInfo(info));
        }
        waitFor(() -> r.plugins.size() == 5);
        // The camera answers each write with a report in write order, carrying the written values.
        assertEquals(10, ((NVCameraPluginParamPTZ) r.plugins.get(0).param).leftDegree);
        assertTrue(((NVCameraPluginParamFlip) r.plugins.get(1).param).flipOn);
        assertTrue(((NVCameraPluginParamLight) r.plugins.get(2).param).lightOn);
        assertFalse(((NVCameraPluginParamAudio) r.plugins.get(3).param).audioOn);
        assertEquals(NVCameraPluginParamLullaby.NVCameraPluginLullabyName.SONG3, ((NVCameraPluginParamLullaby) r.plugins.get(4).param).name);
        // Reading only FLIP must give one more report, the sixth.
        assertTrue(c.readPlugins(null, Arrays.asList(NVCameraPluginType.FLIP)));
        waitFor(() -> r.plugins.size() == 6);
        assertTrue(((NVCameraPluginParamFlip) r.plugins.get(5).param).flipOn);

        c.setAudioDirection(NVCameraAudioDirection.CLIENT_TO_CAMERA);
        // Audio frames are written only after the camera confirms the client-to-camera direction.
        waitEvent(r, "audio CLIENT_TO_CAMERA");
        int before = cam.receivedFrames.get();
        assertTrue(c.writeMediaFrame(new NVCameraMediaFrame(NVMediaChannelMediaType.AUDIO, 0, new byte[320])));
        // The 320-byte audio frame must reach the camera as one frame.
        waitFor(() -> cam.receivedFrames.get() == before + 1);

        c.setCounter(1, NVStreamCounterInterf.NVStreamCounterResultFormat.FRAMES_PER_SECOND, true, true, true);
        // matches needs the whole string, so this waits for a video count of exactly one digit
        // from 3 to 9.
        waitFor(() -> r.events.stream().anyMatch(e -> e.matches("count [3-9]")));
        c.closeConnection();
        waitEvent(r, "closed TCP_LAN");
        // After the close is reported no more frames may arrive, and later requests return false.
        int n = r.video.size();
        Thread.sleep(500);
        assertEquals(n, r.video.size());
        assertFalse(c.readChannels());
    }
}
