/*
 * Opens and drives a command connection to one camera over Apache MINA, either directly over TCP
 * on the LAN or through a transfer server that hands out a public address and a ticket.
 * connectMedia calls connectTo to pick the route, builds one command packet whose JSON array holds
 * request units from NVCameraConnectHelper, and sends it at once on the LAN or only after the
 * transfer login reports ready. The other methods reuse the shared ioSession to send further
 * commands or media frames. The ioHandler created in connectTo holds the connection type, the
 * channel list and the readiness flag that these methods read.
 */
package com.melsatra.clientj.camera.control.impl.v3;

import com.belvenix.net.NetviewAddrPair;
import com.belvenix.net.packet.app.CT2A_ALLOC_TRANSFER_ACKPKT;
import com.belvenix.net.packet.tran.CT2T_LOGIN_REQPKT;
import com.belvenix.net.ticket.TranTicketA2C;
import com.melsatra.clientj.camera.control.NVCameraAudioDirection;
import com.melsatra.clientj.camera.control.NVCameraConnectionType;
import com.melsatra.clientj.camera.control.NVCameraControlCallbackInterf;
import com.melsatra.clientj.camera.control.NVCameraControllerInterf;
import com.melsatra.clientj.camera.control.NVStreamCounterInterf;
import com.melsatra.clientj.camera.control.impl.NVStreamCountTask;
import com.melsatra.clientj.camera.control.impl.v1.net.RequestMaker;
import com.melsatra.clientj.camera.media.NVCameraChannelInfo;
import com.melsatra.clientj.camera.media.NVCameraMediaFrame;
import com.melsatra.clientj.camera.net.pakcet.CT2CA_CMD_PKT;
import com.melsatra.clientj.camera.net.pakcet.CT2CA_DATA_PKT;
import com.melsatra.clientj.camera.plugin.NVCameraPluginInfo;
import com.melsatra.clientj.webapi.NVKeyManager;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.nvs.minaprots.NVPMINACodecFactory;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoConnector;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.json.JSONArray;

public class NVCameraControllerV3 implements NVCameraControllerInterf {
    private static final int CONNECT_TIMEOUT_APP_IN_SECOND = 30;
    private static final int CONNECT_TIMEOUT_TRAN_IN_SECOND = 30;
    /**
     * Passed to waitForTranSessionReady, which turns it into 90 polls of 500 ms each.
     */
    private static final int WAIT_CAMERA_TIMEOUT_TRAN_IN_SECOND = 45;
    /**
     * The LAN attempt waits only 5 seconds before falling through to the transfer route, against
     * 30 seconds for the transfer connect.
     */
    private static final int CONNECT_TIMEOUT_CAMERA_TCPLAN_IN_SECOND = 5;
    /**
     * Task code from the last connectMedia call; connectTo sends it to the transfer server when
     * asking for a session.
     */
    private int taskType = 0;
    /**
     * Set by connectMedia for codes 1, 2 and 4 and reused by changeChannel; code 3 leaves it as it
     * was.
     */
    private NVCameraChannelInfo.NVMediaChannelTaskType channelTaskType = NVCameraChannelInfo.NVMediaChannelTaskType.UNKNOWN; 
    /**
     * Start and end are kept in seconds, the unit the select-channel units carry.
     */
    private Long startTime = 0L;
    private Long endTime = 0L;
    private IoConnector ioConnector;
    private IoSession ioSession;
    private NVCameraControlIOHandler ioHandler;
    
    private NVStreamCountTask countTask;
    
    private NVKeyManager keyManager;
    private NVCameraControlCallbackInterf controlCallback;
    private NVDeviceNode deviceNode;
    /**
     * Decoded ticket from the transfer allocation; sendTranServerLogin reads it, so it is usable
     * only after the transfer route of connectTo has run.
     */
    private TranTicketA2C ticket;
    
    public NVCameraControllerV3(NVKeyManager keyManager, NVCameraControlCallbackInterf controlCallback, NVDeviceNode deviceNode) {
        this.keyManager = keyManager;
        this.controlCallback = controlCallback;
        this.deviceNode = deviceNode;
    }
    
    
    /**
     * Returns true once a session exists, leaving ioConnector, ioHandler and ioSession set for the
     * route that worked. The LAN route to deviceNode.address is tried first and returns at once on
     * success; otherwise its objects are disposed and nulled, and the transfer route through
     * deviceNode.serverAddr is tried.
     */
    private boolean connectTo()  {
        boolean retVal = false;
        // try LAN:
        
        NetviewAddrPair serverAddr = NetviewAddrPair.getInstance(deviceNode.address);
        
        // A null result from getInstance skips the LAN attempt entirely and goes straight to the
        // transfer route.
        if(serverAddr != null) {
            System.out.println("Try TCP-LAN:" + serverAddr.toString());
            try {
                // One I/O processor thread; the handler is built with TCP_LAN, which later decides
                // what connectMedia sends.
                ioConnector = new NioSocketConnector(1); // Configure the service.
                ioHandler = new NVCameraControlIOHandler(this.controlCallback, NVCameraConnectionType.TCP_LAN);
                ioConnector.setHandler(ioHandler);
                
                ioConnector.getFilterChain().addLast("NVPC", new ProtocolCodecFilter(new NVPMINACodecFactory("TDC TCP", 0, 0)));
                
                ConnectFuture future = ioConnector.connect(new InetSocketAddress(serverAddr.addr, serverAddr.port));
                // On a timeout the connect is still pending, so the connector is disposed without
                // waiting and all three fields are cleared before falling through.
                if(future.awaitUninterruptibly(CONNECT_TIMEOUT_CAMERA_TCPLAN_IN_SECOND, TimeUnit.SECONDS)) {
                    ioSession = future.getSession();
                    if(ioSession != null) {
                        return true;
                    } else {
                        ioConnector.dispose(false);
                        ioConnector = null;
                        ioHandler = null;
                        ioSession = null;
                    }
                } else {
                    ioConnector.dispose(false);
                    ioConnector = null;
                    ioHandler = null;
                    ioSession = null;
                }
            } catch(Exception ex) {
                // A refused connection throws from getSession: the LAN attempt is cleared the same way.
                ex.printStackTrace();
                ioConnector.dispose(false);
                ioConnector = null;
                ioHandler = null;
                ioSession = null;
            }
        }
        // try TCP Transfer:
        serverAddr = NetviewAddrPair.getInstance(deviceNode.serverAddr);
        if(serverAddr != null) {
            System.out.println("Try TCP-TRAN, server:" + serverAddr.toString());
            RequestMaker requestMaker = new RequestMaker(serverAddr);
            keyManager.loadUserCredential();
            // Asks the transfer server for a session keyed by user name, serial number, task code
            // and device key; a null reply ends the attempt with false.
            CT2A_ALLOC_TRANSFER_ACKPKT transSessAlloc = requestMaker.doTCPTran2(
                    keyManager.loadUserCredential().username,
                    deviceNode.serialNumber,
                    taskType,
                    deviceNode.key);
            if(transSessAlloc == null) {
                return retVal;
            }
            // The ticket is decoded with the bytes of the device key and stored for
            // sendTranServerLogin.
            ticket = new TranTicketA2C(TranTicketA2C.decode(transSessAlloc.ticket, deviceNode.key.getBytes()));
            System.out.println("TranSessionAllocACK:" + transSessAlloc.publicAddr + ":" + transSessAlloc.publicPort + ", ticket:" + ticket.rawdata);
            // The connection goes to the public address and port returned in the allocation, not
            // to the server address used for the request.
            serverAddr = new NetviewAddrPair(transSessAlloc.publicAddr, transSessAlloc.publicPort);
            try {
                ioConnector = new NioSocketConnector(1); // Configure the service.
                ioHandler = new NVCameraControlIOHandler(this.controlCallback, NVCameraConnectionType.TCP_TRAN);
                ioConnector.setHandler(ioHandler);
                
                ioConnector.getFilterChain().addLast("NVPC", new ProtocolCodecFilter(new NVPMINACodecFactory("TDC TCP", 0, 0)));
                
                ConnectFuture future = ioConnector.connect(new InetSocketAddress(serverAddr.addr, serverAddr.port));
                // Here success only sets retVal; a timeout, a null session or an exception leaves
                // it false.
                if(future.awaitUninterruptibly(CONNECT_TIMEOUT_TRAN_IN_SECOND, TimeUnit.SECONDS)) {
                    ioSession = future.getSession();
                    if(ioSession != null) {
                        retVal = true;
                    }
                }
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }

        return retVal;
    }
    
    /**
     * Logs in to the transfer server with the user name as client ID and the stored ticket; needs
     * the TCP_TRAN session and ticket set by connectTo.
     */
    private void sendTranServerLogin() {
        CT2T_LOGIN_REQPKT loginPkt = new CT2T_LOGIN_REQPKT();
        loginPkt.clientID = keyManager.loadUserCredential().username;
        loginPkt.ticket = ticket.rawdata;
        ioSession.write(loginPkt.encode());
    }
    
    /**
     * Polls the handler's tranSessionReady flag twice a second: a timeout of 45 gives 90 polls,
     * about 45 seconds. Returns false on timeout, interrupt or exception, or as soon as ioSession
     * is null.
     */
    private boolean waitForTranSessionReady(int timeout)  {
        // polls every 500 ms
        int testCount = timeout * 2;
        try {
            int i = 0;
            while(i++ < testCount && ioSession != null
            ) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // An interrupt ends the wait, and the thread keeps its interrupt status.
                    Thread.currentThread().interrupt();
                    return false;
                }
                // Checked only after each sleep, so even a flag that is already set is seen no
                // sooner than 500 ms after the call.
                if(ioHandler != null && ioHandler.tranSessionReady) {
                    return true;
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Returns true only if a route opens and, on TCP_TRAN, the transfer session becomes ready in
     * time. Task codes are 1 live, 2 replay, 4 download and 3 configuration; any other code sends
     * no command but can still return true.
     */
    @Override
    public boolean connectMedia(
            int taskType,
            Map<NVCameraChannelInfo.NVMediaChannelMediaType, Integer> typeAndLevel,
            Long startInMS,// 毫秒
            Long endInMS) {
        boolean retVal = false;
        this.taskType = taskType;
        if(connectTo()) {
            // Milliseconds become whole seconds by integer division, so 90500 ms becomes 90 s; a
            // null leaves the previous value in place.
            if(startInMS != null) {
                this.startTime = startInMS / 1000;// 秒
            }
            if(endInMS != null) {
                this.endTime = endInMS / 1000;// 秒
            }
            CT2CA_CMD_PKT connectPkt = null;
            // Live:
            if(taskType == 1) {
                channelTaskType = NVCameraChannelInfo.NVMediaChannelTaskType.LIVE;
                // On the LAN the camera is reached directly, so the login unit goes first in the
                // same array; on the transfer route the login is the separate server login sent
                // further down.
                if(getCurrnetConnectionType() == NVCameraConnectionType.TCP_LAN) {
                    // Login + Select-Channel + List-Plugin
                    connectPkt = new CT2CA_CMD_PKT();
                    connectPkt.jsonArray = new JSONArray()
                            .put(NVCameraConnectHelper.makeLoginUnit(deviceNode, keyManager.loadUserCredential().username).writeToJSON())
                            .put(NVCameraConnectHelper.makeSelectChannelv2Unit(NVCameraChannelInfo.NVMediaChannelTaskType.LIVE, typeAndLevel, this.startTime, this.endTime).writeToJSON())
                            .put(NVCameraConnectHelper.makeListPluginsUnit(null, null).writeToJSON());
                } else if(getCurrnetConnectionType() == NVCameraConnectionType.TCP_TRAN) {
                    // List-Plugin
                    connectPkt = new CT2CA_CMD_PKT();
                    // Live view over the transfer route sends only the plugin list, with no
                    // select-channel unit.
                    connectPkt.jsonArray = new JSONArray()
                            .put(NVCameraConnectHelper.makeListPluginsUnit(null, null).writeToJSON());
                }
            } else if(taskType == 2) {
                // Replay:
                channelTaskType = NVCameraChannelInfo.NVMediaChannelTaskType.REPLAY;
                if(getCurrnetConnectionType() == NVCameraConnectionType.TCP_LAN) {
                    connectPkt = new CT2CA_CMD_PKT();
                    connectPkt.jsonArray = new JSONArray()
                            .put(NVCameraConnectHelper.makeLoginUnit(deviceNode, keyManager.loadUserCredential().username).writeToJSON())
                            .put(NVCameraConnectHelper.makeSelectChannelv2Unit(NVCameraChannelInfo.NVMediaChannelTaskType.REPLAY, typeAndLevel, this.startTime, this.endTime).writeToJSON());
                } else if(getCurrnetConnectionType() == NVCameraConnectionType.TCP_TRAN) {
                    // Select-Channel:
                    connectPkt = new CT2CA_CMD_PKT();
                    connectPkt.jsonArray = new JSONArray()
                            .put(NVCameraConnectHelper.makeSelectChannelv2Unit(NVCameraChannelInfo.NVMediaChannelTaskType.REPLAY, typeAndLevel, this.startTime, this.endTime).writeToJSON());
                }
            }else if(taskType == 4) {
                 // download:
                channelTaskType = NVCameraChannelInfo.NVMediaChannelTaskType.DOWNLOAD;
                if(getCurrnetConnectionType() == NVCameraConnectionType.TCP_LAN) {
                    connectPkt = new CT2CA_CMD_PKT();
                    connectPkt.jsonArray = new JSONArray()
                            .put(NVCameraConnectHelper.makeLoginUnit(deviceNode, keyManager.loadUserCredential().username).writeToJSON())
                            .put(NVCameraConnectHelper.makeSelectChannelv2Unit(NVCameraChannelInfo.NVMediaChannelTaskType.DOWNLOAD, typeAndLevel, this.startTime, this.endTime).writeToJSON());
                } else if(getCurrnetConnectionType() == NVCameraConnectionType.TCP_TRAN) {
                    // Select-Channel:
                    connectPkt = new CT2CA_CMD_PKT();
                    connectPkt.jsonArray = new JSONArray()
                            .put(NVCameraConnectHelper.makeSelectChannelv2Unit(NVCameraChannelInfo.NVMediaChannelTaskType.DOWNLOAD, typeAndLevel, this.startTime, this.endTime).writeToJSON());
                }
            } else if(taskType == 3) {
                // Code 3 does not touch channelTaskType, so a later changeChannel uses whatever an
                // earlier call set.
                if(getCurrnetConnectionType() == NVCameraConnectionType.TCP_LAN) {
                    // login
                    connectPkt = new CT2CA_CMD_PKT();
                    connectPkt.jsonArray = new JSONArray()
                            .put(NVCameraConnectHelper.makeLoginUnit(deviceNode, keyManager.loadUserCredential().username).writeToJSON());
                } else if(getCurrnetConnectionType() == NVCameraConnectionType.TCP_TRAN) {
                    // nothing to send
                }
            }
            try {
                if(getCurrnetConnectionType() == NVCameraConnectionType.TCP_LAN) {
                    if(connectPkt != null) {
                        // On the LAN the command is written without waiting for any reply, and
                        // true is returned even when no packet was built.
                        ioSession.write(connectPkt.encode());
                    }
                    retVal = true;
                } else if(getCurrnetConnectionType() == NVCameraConnectionType.TCP_TRAN) {
                    // The command packet is held back until the transfer session reports ready; if
                    // the wait fails, nothing is written and false is returned with the session
                    // still open.
                    sendTranServerLogin();
                    if(waitForTranSessionReady(WAIT_CAMERA_TIMEOUT_TRAN_IN_SECOND)) {
                        if(connectPkt != null) {
                            ioSession.write(connectPkt.encode());
                        }
                        retVal = true;
                    }
                }
            } catch(Exception ex) {
                ex.printStackTrace();
            } 
        }
        return retVal;
    }

    @Override
    public boolean connectConfig() {
        // Code 3 with no media map and zero times: a lone login unit on the LAN, only the
        // transfer-server login on TCP_TRAN.
        return connectMedia(3, null, 0L, 0L);
        
    }

    /**
     * Stops the counter task, closes the session immediately, then disposes the connector.
     * ioHandler is kept, so the connection type and channel list stay readable afterwards.
     */
    @Override
    public void closeConnection() {
        if(countTask != null) {
            countTask.stop();
            countTask = null;
        }
        if(ioSession != null) {
            ioSession.close(true);
            ioSession = null;
        }
        if(ioConnector != null) {
            ioConnector.dispose();
            ioConnector = null;
        }
    }

    @Override
    public NVCameraConnectionType getCurrnetConnectionType() {
        // UNKNOWN while ioHandler is null; otherwise the type that connectTo passed to the handler
        // it created.
        return ioHandler == null ? NVCameraConnectionType.UNKNOWN : ioHandler.connectionType;
    }

    @Override
    public List<NVCameraChannelInfo> getCurrentChannelInfos() {
        // Null while no handler exists; otherwise the handler's own list object is returned, not a
        // copy.
        return ioHandler == null ? null : ioHandler.currentChannels;
    }

    /**
     * Re-selects channels for the task type chosen by the last connectMedia, UNKNOWN if none set
     * it. Unlike connectMedia, a null time resets to 0 here. Returns false without sending when
     * there is no session.
     */
    @Override
    public boolean changeChannel(
            Map<NVCameraChannelInfo.NVMediaChannelMediaType, Integer> typeAndLevel,
            Long startInMS,
            Long endInMS) {
        if(startInMS != null) {
            this.startTime = startInMS / 1000;// 秒
        } else {
            this.startTime = 0L;
        }
        if(endInMS != null) {
            this.endTime = endInMS / 1000;// 秒
        } else {
            this.endTime = 0L;
        }
        CT2CA_CMD_PKT connectPkt = new CT2CA_CMD_PKT();
        connectPkt.jsonArray = new JSONArray()
                        .put(NVCameraConnectHelper.makeSelectChannelv2Unit(channelTaskType, typeAndLevel, this.startTime, this.endTime).writeToJSON());
        
        if(ioSession != null) {
            ioSession.write(connectPkt.encode());
        } else {
            return false;
        }
        
        return true;
    }

    /**
     * Sends a lone list-channels unit and does not wait for the reply; false only when there is no
     * session.
     */
    @Override
    public boolean readChannels() {
        if(ioSession == null) {
            return false;
        } else {
            CT2CA_CMD_PKT cmdpkt = new CT2CA_CMD_PKT();
            cmdpkt.jsonArray = new JSONArray()
                    .put(NVCameraConnectHelper.makeListChannelsUnit().writeToJSON());
            ioSession.write(cmdpkt.encode());
        }
        return true;
    }

    /**
     * Null indexes and types are passed through unchanged, as connectMedia does for live view.
     */
    @Override
    public boolean readPlugins(List<Integer> indexes, List<NVCameraPluginInfo.NVCameraPluginType> types) {
        if(ioSession == null) {
            return false;
        } else {
            CT2CA_CMD_PKT cmdpkt = new CT2CA_CMD_PKT();
            cmdpkt.jsonArray = new JSONArray()
                    .put(NVCameraConnectHelper.makeListPluginsUnit(indexes, types).writeToJSON());
            ioSession.write(cmdpkt.encode());
        }
        return true;
    }
    

    /**
     * Frames travel in a data packet rather than a command packet; false only when there is no
     * session.
     */
    @Override
    public boolean writeMediaFrame(NVCameraMediaFrame frame) {
        if(ioSession == null) {
            return false;
        } else {
            CT2CA_DATA_PKT datapkt = new CT2CA_DATA_PKT();
            datapkt.mediaFrame = frame;
            ioSession.write(datapkt.encode());
        }
        return true;
    }

    /**
     * The single info is wrapped in a one-element list, because the set-plugins unit takes a list.
     */
    @Override
    public boolean writePluginInfo(NVCameraPluginInfo pluginInfo) {
        if(ioSession == null) {
            return false;
        } else {
            List<NVCameraPluginInfo> list = new ArrayList<NVCameraPluginInfo>();
            list.add(pluginInfo);
            CT2CA_CMD_PKT cmdpkt = new CT2CA_CMD_PKT();
            cmdpkt.jsonArray = new JSONArray()
                    .put(NVCameraConnectHelper.makeSetPluginsUnit(list).writeToJSON());
            ioSession.write(cmdpkt.encode());
        }
        return true;
    }

    /**
     * Replaces any running counter task and attaches its counters to the current handler; a
     * handler created by a later connectTo does not receive them, and closeConnection stops the
     * task.
     */
    @Override
    public void setCounter(int periodInSeconds, NVStreamCounterInterf.NVStreamCounterResultFormat format, boolean isTotal, boolean isVideo, boolean isAudio) {
        if(countTask != null) {
            countTask.stop();
        }
        countTask = new NVStreamCountTask(controlCallback);
        countTask.start(periodInSeconds, format, isTotal, isVideo, isAudio);
        if(ioHandler != null) {
            ioHandler.setCounters(countTask.videoCounter, countTask.audioCounter, countTask.totalCounter);
        }
    }


    /**
     * Does nothing when there is no session, and no result is reported either way.
     */
    @Override
    public void setAudioDirection(NVCameraAudioDirection audioDirection) {
        CT2CA_CMD_PKT connectPkt = new CT2CA_CMD_PKT();
        connectPkt.jsonArray = new JSONArray()
                .put(NVCameraConnectHelper.makeUpdateAudioDirection(audioDirection).writeToJSON());
        if(ioSession != null) {
            ioSession.write(connectPkt.encode());
        }
    }
}
