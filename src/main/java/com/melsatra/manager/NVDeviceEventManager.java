package com.melsatra.manager;

import android.os.Handler;

import com.melsatra.app.NetViewApp;
import com.melsatra.aws.android.AmazonClientManager;
import com.melsatra.clientj.webapi.NVRestFactory;
import com.melsatra.clientj.webapi.exception.NVAPIException;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPIDeleteDeviceEventsRequest;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPIGetDeviceEventsRequest;
import com.melsatra.common.webapi.pojo.device.NVDeviceEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * The motion events of a device, a page at a time. Reports to the handler: 18 loading, 19 data
 * changed, 20 done, -10 error (obj NVAPIException). The web API is called on the app's pool.
 */
public class NVDeviceEventManager {
    public static final int MSG_ERROR   = -10;
    public static final int MSG_LOADING = 18;
    public static final int MSG_DATA    = 19;
    public static final int MSG_DONE    = 20;
    /** Events asked for at a time, newest first. */
    public static final int PAGE_SIZE   = 4;

    private final Handler handler;
    private final AmazonClientManager clientManager;
    private final List<NVDeviceEvent> data = new ArrayList<NVDeviceEvent>();

    public NVDeviceEventManager(Handler handler, AmazonClientManager clientManager) {
        this.handler = handler;
        this.clientManager = clientManager;
    }

    /** Loads the newest page again, in place of what was loaded. */
    public void reset(final Long deviceID) {
        run(new Task() {
            public void run() throws NVAPIException {
                load(deviceID, true);
            }
        });
    }

    /** Appends the page after the oldest event loaded. */
    public void next(final Long deviceID) {
        run(new Task() {
            public void run() throws NVAPIException {
                load(deviceID, false);
            }
        });
    }

    /** Deletes the events on the server and their images, then loads the newest page again. */
    public void delete(final List<NVDeviceEvent> events, final Long deviceID) {
        final List<NVDeviceEvent> gone = new ArrayList<NVDeviceEvent>(events);
        run(new Task() {
            public void run() throws NVAPIException {
                List<String> ids = new ArrayList<String>();
                for (NVDeviceEvent e : gone) {
                    ids.add(e.eventID);
                }
                NVRestFactory.getRestClient().deleteDeviceEvents(new NVRestAPIDeleteDeviceEventsRequest(deviceID, ids));
                synchronized (data) {
                    data.removeAll(gone);
                }
                handler.obtainMessage(MSG_DATA).sendToTarget();
                for (NVDeviceEvent e : gone) {
                    clientManager.deleteImage(e.param);
                }
                load(deviceID, true);
            }
        });
    }

    public List<NVDeviceEvent> getData() {
        synchronized (data) {
            return new ArrayList<NVDeviceEvent>(data);
        }
    }

    private void load(Long deviceID, boolean first) throws NVAPIException {
        Long before = null;
        synchronized (data) {
            if (!first && !data.isEmpty()) {
                before = data.get(data.size() - 1).time;
            }
        }
        List<NVDeviceEvent> page = NVRestFactory.getRestClient()
                .getDeviceEvents(new NVRestAPIGetDeviceEventsRequest(deviceID, before, PAGE_SIZE)).events;
        synchronized (data) {
            if (first) {
                data.clear();
            }
            if (page != null) {
                data.addAll(page);
            }
        }
        handler.obtainMessage(MSG_DATA).sendToTarget();
    }

    private interface Task {
        void run() throws NVAPIException;
    }

    /** Posts 18, then runs the task on the pool, one at a time, and posts 20 or -10. */
    private void run(final Task task) {
        handler.obtainMessage(MSG_LOADING).sendToTarget();
        NetViewApp.getPool().execute(new Runnable() {
            public void run() {
                synchronized (NVDeviceEventManager.this) {
                    try {
                        task.run();
                        handler.obtainMessage(MSG_DONE).sendToTarget();
                    } catch (NVAPIException e) {
                        handler.obtainMessage(MSG_ERROR, e).sendToTarget();
                    }
                }
            }
        });
    }
}
