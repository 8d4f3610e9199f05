/*
 * Stand-in for one home camera on the LAN: a TCP server speaking the NVP packets (see
 * com.melsatra.nvs.NVPPacket). It checks the login key, lists its channel and plugins, sets
 * plugins and the audio direction, and streams media frames: H.264 (JCodec) of a picture it draws
 * for the frame's time (a moving bar, a clock, the flip and light plugins applied) at 5 fps, and
 * 16-bit PCM mono 8 kHz tone. Replay and download play from the requested start up to the time of
 * the request (the SD card holds the last 24 h) and report the SD state.
 */
package com.melsatra.stubs;

import com.belvenix.util.common.ReturnResult;
import com.melsatra.clientj.camera.cmdunit.CmdUnitConstants;
import com.melsatra.clientj.camera.control.NVCameraAudioDirection;
import com.melsatra.clientj.camera.media.NVCameraChannelInfo.NVMediaChannelMediaType;
import com.melsatra.clientj.camera.media.NVCameraChannelInfo.NVMediaChannelTaskType;
import com.melsatra.clientj.camera.media.NVCameraMediaFrame;
import com.melsatra.clientj.camera.net.pakcet.CA2CT_CMD_PKT;
import com.melsatra.clientj.camera.net.pakcet.CA2CT_DATA_PKT;
import com.melsatra.clientj.camera.net.pakcet.CT2CA_CMD_PKT;
import com.melsatra.clientj.camera.net.pakcet.CT2CA_DATA_PKT;
import com.melsatra.clientj.camera.plugin.NVCameraPluginInfo;
import com.melsatra.clientj.camera.plugin.NVCameraPluginInfo.NVCameraPluginType;
import com.melsatra.clientj.camera.plugin.params.NVCameraPluginParamAudio;
import com.melsatra.clientj.camera.plugin.params.NVCameraPluginParamFlip;
import com.melsatra.clientj.camera.plugin.params.NVCameraPluginParamLight;
import com.melsatra.clientj.camera.plugin.params.NVCameraPluginParamLullaby;
import com.melsatra.clientj.camera.plugin.params.NVCameraPluginParamPTZ;
import com.melsatra.nvs.minaprots.NVPMINACodecFactory;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.json.JSONArray;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class CameraServer {
    public static final int FRAME_MS = 200;
    public static final int SD_UNAVAILABLE = 0, SD_AVAILABLE = 1, SD_PLAYTOEND = 2, SD_OUTOFRANGE = 3;
    private static final int[][] SIZES = {{160, 120}, {128, 96}, {96, 72}};
    private static final long SD_SPAN_MS = 24L * 3600 * 1000;

    private final String serial;
    private final String key;
    private final boolean sdcard;
    private int port;
    private NioSocketAcceptor acceptor;
    private ScheduledExecutorService clock;

    // The camera's settings, shared by its connections.
    private volatile boolean flipOn, lightOn, audioOn = true;
    private volatile int pan, tilt;
    private volatile NVCameraPluginParamLullaby.NVCameraPluginLullabyName song = NVCameraPluginParamLullaby.NVCameraPluginLullabyName.SONG1;
    private volatile NVCameraAudioDirection audioDirection = NVCameraAudioDirection.CAMERA_TO_CLIENT;

    /** Unit types received (Q), in order, and the audio frames the client sent. */
    public final List<Integer> receivedUnits = Collections.synchronizedList(new ArrayList<Integer>());
    public final AtomicInteger receivedFrames = new AtomicInteger();

    /** serial: a device of the seed; its key and sdcard come from there. */
    public CameraServer(JSONObject seed, String serial) throws Exception {
        JSONObject d = device(seed, serial);
        this.serial = serial;
        this.key = d.getString("key");
        this.sdcard = d.optBoolean("sdcard", false);
    }

    static JSONObject device(JSONObject seed, String serial) throws Exception {
        JSONArray devices = seed.getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            if (serial.equals(devices.getJSONObject(i).getString("serialNumber"))) {
                return devices.getJSONObject(i);
            }
        }
        throw new IllegalArgumentException("no device " + serial + " in the seed");
    }

    public synchronized void start() throws Exception {
        clock = Executors.newScheduledThreadPool(2);
        acceptor = new NioSocketAcceptor();
        acceptor.getFilterChain().addLast("NVPC", new ProtocolCodecFilter(new NVPMINACodecFactory("camera " + serial, 0, 0)));
        acceptor.setHandler(new Handler());
        acceptor.bind(new InetSocketAddress("127.0.0.1", port));
        port = acceptor.getLocalAddress().getPort();
    }

    public int getPort() {
        return port;
    }

    public String getAddress() {
        return "127.0.0.1:" + port;
    }

    public String getSerial() {
        return serial;
    }

    public synchronized void stop() {
        if (acceptor != null) {
            acceptor.unbind();
            acceptor.dispose(false);
            acceptor = null;
            clock.shutdownNow();
        }
    }

    /** One client connection: its login and its current stream. */
    private static class Conn {
        boolean loggedIn;
        Stream stream;
    }

    private class Handler extends IoHandlerAdapter {
        @Override
        public void sessionOpened(IoSession session) {
            session.setAttribute("conn", new Conn());
        }

        @Override
        public void sessionClosed(IoSession session) {
            stopStream((Conn) session.getAttribute("conn"));
        }

        @Override
        public void exceptionCaught(IoSession session, Throwable cause) {
            session.closeNow();
        }

        @Override
        public void messageReceived(IoSession session, Object message) throws Exception {
            Conn conn = (Conn) session.getAttribute("conn");
            if (message instanceof CT2CA_DATA_PKT) {
                if (conn.loggedIn) {
                    receivedFrames.incrementAndGet();
                }
                return;
            }
            if (!(message instanceof CT2CA_CMD_PKT)) {
                return;
            }
            JSONArray units = ((CT2CA_CMD_PKT) message).jsonArray;
            JSONArray answers = new JSONArray();
            Stream newStream = null;
            boolean refused = false;
            for (int i = 0; i < units.length(); i++) {
                JSONObject unit = units.getJSONObject(i);
                int q = CmdUnitConstants.parseUnitType(unit);
                receivedUnits.add(q);
                JSONArray p = unit.optJSONArray("P");
                JSONObject a = new JSONObject().put("A", q);
                JSONArray ap = new JSONArray();
                ReturnResult r = ReturnResult.OK;
                if (q == CmdUnitConstants.NETVIEW_CT2CA_CLIENT_LOGIN_TO_CAMERA) {
                    conn.loggedIn = p != null && key.equals(p.optString(0));
                    if (!conn.loggedIn) {
                        r = ReturnResult.ERR_PAIR_AUTH_FAILED;
                        refused = true;
                    }
                } else if (!conn.loggedIn) {
                    r = ReturnResult.ERR_USER_NOT_AUTH_BY_SESSION;
                } else if (q == CmdUnitConstants.NETVIEW_CT2CA_CLIENT_GET_CHANNEL_INFO_FROM_CAMERA) {
                    // one channel as NVCameraChannelInfo reads it: [channelID, [media type ordinals], levelCount]
                    JSONArray types = new JSONArray().put(NVMediaChannelMediaType.VIDEO.ordinal()).put(NVMediaChannelMediaType.AUDIO.ordinal());
                    ap.put(new JSONArray().put(0).put(types).put(SIZES.length));
                } else if (q == CmdUnitConstants.NETVIEW_CT2CA_CLIENT_SELECT_CHANNEL_TO_CAMERA) {
                    newStream = new Stream(session, p);
                    if (newStream.sdState >= 0) {
                        ap.put(newStream.sdState);
                    }
                } else if (q == CmdUnitConstants.NETVIEW_CT2CA_CLIENT_UPDATE_AUDIO_DIRECTION_TO_CAMERA) {
                    audioDirection = NVCameraAudioDirection.values()[p.getInt(0)];
                    ap.put(audioDirection.ordinal());
                } else if (q == CmdUnitConstants.NETVIEW_CT2CA_CLIENT_GET_PLUGIN_INFO_FROM_CAMERA) {
                    for (NVCameraPluginType t : NVCameraPluginType.values()) {
                        boolean byIndex = p.getJSONArray(0).length() == 0 || contains(p.getJSONArray(0), 0);
                        boolean byType = p.getJSONArray(1).length() == 0 || contains(p.getJSONArray(1), t.ordinal());
                        if (byIndex && byType) {
                            ap.put(plugin(t).writeToJSON());
                        }
                    }
                } else if (q == CmdUnitConstants.NETVIEW_CT2CA_CLIENT_SET_PLUGIN_INFO_TO_CAMERA) {
                    for (int j = 0; j < p.length(); j++) {
                        NVCameraPluginInfo info = NVCameraPluginInfo.readFromJSON(p.getJSONArray(j));
                        apply(info);
                        ap.put(info.type == NVCameraPluginType.PTZ ? info.writeToJSON() : plugin(info.type).writeToJSON());
                    }
                } else {
                    r = ReturnResult.ERR_ACTION_NOT_SUPPORT;
                }
                a.put("R", r.ordinal()).put("P", ap);
                answers.put(a);
            }
            CA2CT_CMD_PKT answer = new CA2CT_CMD_PKT();
            answer.jsonArray = answers;
            session.write(answer);
            if (refused) {
                session.closeOnFlush();
            } else if (newStream != null) {
                stopStream(conn);
                conn.stream = newStream;
                newStream.start();
            }
        }
    }

    private static boolean contains(JSONArray a, int v) throws Exception {
        for (int i = 0; i < a.length(); i++) {
            if (a.getInt(i) == v) {
                return true;
            }
        }
        return false;
    }

    private void stopStream(Conn conn) {
        if (conn != null && conn.stream != null) {
            conn.stream.stop();
            conn.stream = null;
        }
    }

    private NVCameraPluginInfo plugin(NVCameraPluginType type) {
        NVCameraPluginInfo info = new NVCameraPluginInfo();
        info.type = type;
        switch (type) {
        case FLIP: info.param = new NVCameraPluginParamFlip(flipOn); break;
        case LIGHT: info.param = new NVCameraPluginParamLight(lightOn); break;
        case AUDIO: info.param = new NVCameraPluginParamAudio(audioOn); break;
        case LULLABY: info.param = new NVCameraPluginParamLullaby(song); break;
        default: break;
        }
        return info;
    }

    private void apply(NVCameraPluginInfo info) {
        if (info.param instanceof NVCameraPluginParamPTZ) {
            NVCameraPluginParamPTZ ptz = (NVCameraPluginParamPTZ) info.param;
            pan = Math.max(-180, Math.min(180, pan + (ptz.left ? -ptz.leftDegree : ptz.leftDegree)));
            tilt = Math.max(-90, Math.min(90, tilt + (ptz.up ? ptz.upDegree : -ptz.upDegree)));
        } else if (info.param instanceof NVCameraPluginParamFlip) {
            flipOn = ((NVCameraPluginParamFlip) info.param).flipOn;
        } else if (info.param instanceof NVCameraPluginParamLight) {
            lightOn = ((NVCameraPluginParamLight) info.param).lightOn;
        } else if (info.param instanceof NVCameraPluginParamAudio) {
            audioOn = ((NVCameraPluginParamAudio) info.param).audioOn;
        } else if (info.param instanceof NVCameraPluginParamLullaby) {
            song = ((NVCameraPluginParamLullaby) info.param).name;
        }
    }

    /** The frames of one select-channel: live from now, replay and download from the start asked. */
    private class Stream implements Runnable {
        final IoSession session;
        final NVMediaChannelTaskType task;
        final int width, height;
        final boolean video, audio;
        final long start, end;
        final int sdState;
        final H264Encoder encoder = H264Encoder.createH264Encoder();
        long mediaTime;
        ScheduledFuture<?> future;

        Stream(IoSession session, JSONArray p) throws Exception {
            this.session = session;
            task = NVMediaChannelTaskType.values()[p.getInt(0)];
            int level = 0;
            boolean v = true, a = true;
            Object cond = p.get(1);
            if (cond instanceof JSONObject && ((JSONObject) cond).length() > 0) {
                JSONObject c = (JSONObject) cond;
                v = c.has(NVMediaChannelMediaType.VIDEO.name());
                a = c.has(NVMediaChannelMediaType.AUDIO.name());
                level = Math.max(0, Math.min(SIZES.length - 1, c.optInt(NVMediaChannelMediaType.VIDEO.name(), 0)));
            }
            video = v;
            audio = a;
            width = SIZES[level][0];
            height = SIZES[level][1];
            encoder.setKeyInterval(25);
            long now = System.currentTimeMillis();
            if (task == NVMediaChannelTaskType.LIVE) {
                start = now;
                end = Long.MAX_VALUE;
                sdState = -1;
            } else {
                start = p.getLong(2) * 1000;
                long e = p.getLong(3) * 1000;
                end = e > 0 ? Math.min(e, now) : now;
                if (!sdcard) {
                    sdState = SD_UNAVAILABLE;
                } else if (start < now - SD_SPAN_MS || start >= now) {
                    sdState = SD_OUTOFRANGE;
                } else {
                    sdState = SD_AVAILABLE;
                }
            }
            mediaTime = start;
        }

        synchronized void start() throws Exception {
            if (task == NVMediaChannelTaskType.LIVE || sdState == SD_AVAILABLE) {
                if (task == NVMediaChannelTaskType.REPLAY) {
                    send(CmdUnitConstants.NETVIEW_CT2CA_CAMERA_UPDATE_REPLAY_TIME_TO_CLIENT, start / 1000);
                }
                // Download runs four times faster than real time.
                int period = task == NVMediaChannelTaskType.DOWNLOAD ? FRAME_MS / 4 : FRAME_MS;
                future = clock.scheduleAtFixedRate(this, 0, period, TimeUnit.MILLISECONDS);
            }
        }

        synchronized void stop() {
            if (future != null) {
                future.cancel(false);
            }
        }

        void send(int unitType, long value) throws Exception {
            CA2CT_CMD_PKT pkt = new CA2CT_CMD_PKT();
            pkt.jsonArray = new JSONArray().put(new JSONObject().put("A", unitType).put("R", ReturnResult.OK.ordinal()).put("P", new JSONArray().put(value)));
            session.write(pkt);
        }

        @Override
        public synchronized void run() {
            try {
                if (future != null && future.isCancelled() || !session.isConnected()) {
                    return;
                }
                if (task == NVMediaChannelTaskType.LIVE) {
                    mediaTime = System.currentTimeMillis();
                } else if (mediaTime >= end) {
                    send(CmdUnitConstants.NETVIEW_CT2CA_CAMERA_UPDATE_DOWNLOAD_STATUS_TO_CLIENT, SD_PLAYTOEND);
                    future.cancel(false);
                    return;
                }
                if (video) {
                    Picture pic = draw(mediaTime);
                    VideoEncoder.EncodedFrame ef = encoder.encodeFrame(pic, ByteBuffer.allocate(encoder.estimateBufferSize(pic)));
                    ByteBuffer bb = ef.getData();
                    byte[] data = new byte[bb.remaining()];
                    bb.get(data);
                    NVCameraMediaFrame f = new NVCameraMediaFrame(NVMediaChannelMediaType.VIDEO, mediaTime, data);
                    f.keyFrame = ef.isKeyFrame();
                    f.width = width;
                    f.height = height;
                    write(f);
                }
                if (audio && audioOn && audioDirection != NVCameraAudioDirection.CLIENT_TO_CAMERA) {
                    write(new NVCameraMediaFrame(NVMediaChannelMediaType.AUDIO, mediaTime, tone(mediaTime)));
                }
                if (task != NVMediaChannelTaskType.LIVE) {
                    mediaTime += FRAME_MS;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        void write(NVCameraMediaFrame f) {
            CA2CT_DATA_PKT pkt = new CA2CT_DATA_PKT();
            pkt.mediaFrame = f;
            session.write(pkt);
        }

        /** A grey ramp that slides with time, a bar that crosses once a second, and HH:MM:SS. */
        Picture draw(long t) {
            Picture pic = Picture.create(width, height, ColorSpace.YUV420J);
            byte[] y = pic.getPlaneData(0);
            int shift = (int) (t / 40) + pan;
            int bar = (int) (t % 1000) * width / 1000;
            int light = lightOn ? 60 : 0;
            for (int row = 0; row < height; row++) {
                int srcRow = flipOn ? height - 1 - row : row;
                for (int col = 0; col < width; col++) {
                    int v = ((col + shift) * 2 + (srcRow + tilt)) & 0x7f;
                    if (Math.abs(col - bar) < 4 && srcRow > height / 2) {
                        v = 235;
                    }
                    y[row * width + col] = (byte) (Math.min(255, v + light) - 128);
                }
            }
            java.util.Calendar c = java.util.Calendar.getInstance();
            c.setTimeInMillis(t);
            String text = String.format("%02d:%02d:%02d", c.get(java.util.Calendar.HOUR_OF_DAY),
                    c.get(java.util.Calendar.MINUTE), c.get(java.util.Calendar.SECOND));
            for (int i = 0; i < text.length(); i++) {
                digit(y, text.charAt(i), 4 + i * 8, 4);
            }
            byte[] u = pic.getPlaneData(1);
            byte[] v = pic.getPlaneData(2);
            for (int i = 0; i < u.length; i++) {
                u[i] = (byte) (serial.hashCode() % 60);
                v[i] = (byte) (-(serial.hashCode() % 60));
            }
            return pic;
        }

        /** A 3x5 digit, each cell 2x2 pixels, white on the luma plane; ':' as two dots. */
        void digit(byte[] y, char ch, int x0, int y0) {
            final String[] font = {"75557", "26227", "71747", "71717", "55711", "74717", "74757", "71111", "75757", "75717"};
            int rows[] = new int[5];
            if (ch == ':') {
                rows = new int[] {0, 2, 0, 2, 0};
            } else {
                String f = font[ch - '0'];
                for (int r = 0; r < 5; r++) {
                    rows[r] = f.charAt(r) - '0';
                }
            }
            for (int r = 0; r < 5; r++) {
                for (int cbit = 0; cbit < 3; cbit++) {
                    if ((rows[r] & (4 >> cbit)) != 0) {
                        for (int dy = 0; dy < 2; dy++) {
                            for (int dx = 0; dx < 2; dx++) {
                                int px = x0 + cbit * 2 + dx, py = y0 + r * 2 + dy;
                                if (px < width && py < height) {
                                    y[py * width + px] = 127;
                                }
                            }
                        }
                    }
                }
            }
        }

        /** FRAME_MS of a sine whose pitch steps each second (300 to 1000 Hz). */
        byte[] tone(long t) {
            int n = NVCameraMediaFrame.AUDIO_SAMPLE_RATE * FRAME_MS / 1000;
            double hz = 300 + (t / 1000 % 8) * 100;
            byte[] pcm = new byte[n * 2];
            for (int i = 0; i < n; i++) {
                double s = Math.sin(2 * Math.PI * hz * ((t % 1000) / 1000.0 + (double) i / NVCameraMediaFrame.AUDIO_SAMPLE_RATE));
                short v = (short) (s * 6000);
                pcm[2 * i] = (byte) v;
                pcm[2 * i + 1] = (byte) (v >> 8);
            }
            return pcm;
        }
    }
}
