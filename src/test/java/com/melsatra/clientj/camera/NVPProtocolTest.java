/*
 * Tests the NVP wire layer without sockets. The MINA decoder is fed a joined buffer and then
 * one-byte reads, and must reject a body over its limit or a bad magic. The unit builders must
 * write the expected JSON arrays. A ticket sealed by AppServer.seal must open only with the same
 * device key and untouched bytes, and a "host:port" string must parse into address and port.
 */
package com.melsatra.clientj.camera;

import static org.junit.Assert.*;

import com.belvenix.net.NetviewAddrPair;
import com.belvenix.net.ticket.TranTicketA2C;
import com.melsatra.clientj.camera.cmdunit.CmdUnitConstants;
import com.melsatra.clientj.camera.control.NVCameraAudioDirection;
import com.melsatra.clientj.camera.control.impl.v3.NVCameraConnectHelper;
import com.melsatra.clientj.camera.media.NVCameraChannelInfo.NVMediaChannelMediaType;
import com.melsatra.clientj.camera.media.NVCameraChannelInfo.NVMediaChannelTaskType;
import com.melsatra.clientj.camera.media.NVCameraMediaFrame;
import com.melsatra.clientj.camera.net.pakcet.CA2CT_DATA_PKT;
import com.melsatra.clientj.camera.net.pakcet.CT2CA_CMD_PKT;
import com.melsatra.clientj.camera.plugin.NVCameraPluginInfo;
import com.melsatra.clientj.camera.plugin.params.NVCameraPluginParamPTZ;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.nvs.minaprots.NVPMINACodecFactory;
import com.melsatra.stubs.AppServer;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.Queue;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.DefaultTransportMetadata;
import org.apache.mina.core.session.IoSessionConfig;
import org.apache.mina.filter.codec.ProtocolCodecSession;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderException;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Packet framing, unit JSON and the transfer ticket. */
public class NVPProtocolTest {

    @Test
    public void framingSurvivesSplitAndJoinedReads() throws Exception {
        CT2CA_CMD_PKT cmd = new CT2CA_CMD_PKT();
        cmd.jsonArray = new JSONArray().put(NVCameraConnectHelper.makeListChannelsUnit().writeToJSON());
        CA2CT_DATA_PKT data = new CA2CT_DATA_PKT();
        data.mediaFrame = new NVCameraMediaFrame(NVMediaChannelMediaType.VIDEO, 1234567890123L, new byte[] {0, 0, 0, 1, 0x67});
        data.mediaFrame.width = 160;
        byte[] a = cmd.toBytes(), b = data.toBytes();
        // The buffer holds a, then b, then the first 5 bytes of a again; flip sets the limit to
        // that filled length, not the allocated size.
        IoBuffer joined = IoBuffer.allocate(2 * a.length + b.length).put(a).put(b).put(a, 0, 5).flip();

        ProtocolCodecSession s = new ProtocolCodecSession();
        // TCP, where reads split frames.
        s.setTransportMetadata(new DefaultTransportMetadata("nio", "socket", false, true,
                InetSocketAddress.class, IoSessionConfig.class, Object.class));
        ProtocolDecoder dec = new NVPMINACodecFactory("t", 0, 0).getDecoder(s);
        // One decode call yields both whole packets; the 5 trailing bytes stay buffered in the
        // session.
        dec.decode(s, joined, s.getDecoderOutput());
        Queue<Object> out = s.getDecoderOutputQueue();
        assertEquals(2, out.size());
        assertEquals(CmdUnitConstants.NETVIEW_CT2CA_CLIENT_GET_CHANNEL_INFO_FROM_CAMERA,
                CmdUnitConstants.parseUnitType(((CT2CA_CMD_PKT) out.poll()).jsonArray.getJSONObject(0)));
        NVCameraMediaFrame f = ((CA2CT_DATA_PKT) out.poll()).mediaFrame;
        assertEquals(1234567890123L, f.timestamp);
        assertEquals(160, f.width);
        assertArrayEquals(data.mediaFrame.data, f.data);
        // Feeding the rest of a one byte at a time must yield nothing until its last byte
        // completes the packet.
        for (int i = 5; i < a.length; i++) {
            assertTrue(out.isEmpty());
            dec.decode(s, IoBuffer.wrap(a, i, 1), s.getDecoderOutput());
        }
        assertTrue(out.poll() instanceof CT2CA_CMD_PKT);

        try {
            ProtocolCodecSession s2 = new ProtocolCodecSession();
            // A fresh session with 8 as the third factory argument must refuse the data packet's
            // body.
            new NVPMINACodecFactory("t", 0, 8).getDecoder(s2).decode(s2, IoBuffer.wrap(b), s2.getDecoderOutput());
            fail("a body over the limit passed");
        } catch (ProtocolDecoderException e) {
        }
        try {
            // The session buffer is empty after the byte-by-byte packet, so this decode sees the
            // damaged first byte at once.
            b[0] = 'X';
            dec.decode(s, IoBuffer.wrap(b), s.getDecoderOutput());
            fail("a bad magic passed");
        } catch (ProtocolDecoderException e) {
        }
    }

    @Test
    public void unitJson() throws Exception {
        NVDeviceNode n = new NVDeviceNode();
        n.key = "k1";
        n.address = "127.0.0.1:5000";
        JSONObject login = NVCameraConnectHelper.makeLoginUnit(n, "alice").writeToJSON();
        assertEquals(1, login.getInt("Q"));
        // The login parameters are key, user name, host and port, with the host and port split
        // from the node's address.
        assertEquals("[\"k1\",\"alice\",\"127.0.0.1\",5000]", login.getJSONArray("P").toString());

        JSONObject sel = NVCameraConnectHelper.makeSelectChannelv2Unit(NVMediaChannelTaskType.REPLAY,
                Collections.singletonMap(NVMediaChannelMediaType.VIDEO, 2), 100L, null).writeToJSON();
        // Task type, media map and start are written in order; the null end is written as 0.
        assertEquals("[2,{\"VIDEO\":2},100,0]", sel.getJSONArray("P").toString());
        // Null plugin filters are written as two empty arrays.
        assertEquals("[[],[]]", NVCameraConnectHelper.makeListPluginsUnit(null, null).writeToJSON().getJSONArray("P").toString());
        JSONObject audio = NVCameraConnectHelper.makeUpdateAudioDirection(NVCameraAudioDirection.CLIENT_TO_CAMERA).writeToJSON();
        assertEquals("{\"Q\":5,\"P\":[1]}", audio.toString());

        NVCameraPluginInfo ptz = new NVCameraPluginInfo();
        ptz.type = NVCameraPluginInfo.NVCameraPluginType.PTZ;
        NVCameraPluginParamPTZ p = new NVCameraPluginParamPTZ();
        p.up = true;
        p.upDegree = 15;
        ptz.param = p;
        JSONObject set = NVCameraConnectHelper.makeSetPluginsUnit(Arrays.asList(ptz)).writeToJSON();
        // A PTZ with up set and 15 degrees flattens to this one array, and readFromJSON must map
        // it back.
        assertEquals("[[0,0,0,0,1,15]]", set.getJSONArray("P").toString());
        NVCameraPluginParamPTZ back = (NVCameraPluginParamPTZ) NVCameraPluginInfo.readFromJSON(set.getJSONArray("P").getJSONArray(0)).param;
        assertTrue(back.up && !back.left && back.upDegree == 15);
    }

    @Test
    public void ticketOpensOnlyWithTheDeviceKeyAndAddressesParse() {
        byte[] sealed = AppServer.seal("ticket-1", "a1b2c3d4e5f60718".getBytes());
        // Only the key the ticket was sealed with opens it.
        assertEquals("ticket-1", TranTicketA2C.decode(sealed, "a1b2c3d4e5f60718".getBytes()));
        assertNull(TranTicketA2C.decode(sealed, "1122334455667788".getBytes()));
        // Flipping the last byte breaks the GCM tag that ends the sealed bytes, so opening fails
        // with null instead of an exception.
        sealed[sealed.length - 1] ^= 1;
        assertNull(TranTicketA2C.decode(sealed, "a1b2c3d4e5f60718".getBytes()));
        assertNull(TranTicketA2C.decode(null, "a1b2c3d4e5f60718".getBytes()));

        NetviewAddrPair ok = NetviewAddrPair.getInstance("127.0.0.1:8629");
        assertEquals("127.0.0.1", ok.addr);
        assertEquals(8629, ok.port);
    }
}
