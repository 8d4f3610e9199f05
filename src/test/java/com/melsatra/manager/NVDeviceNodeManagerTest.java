/*
 * Tests NVDeviceNodeManager.addAndMergeDeviceNode, which merges nodes by serial number. A server
 * node arriving after a LAN one replaces it and takes its LAN address and local flag but keeps its
 * own key; a LAN node arriving after a server one updates that node in place and returns false. A
 * second server node for a serial replaces the first, and remove clears it from both the list and
 * the serial index.
 */
package com.melsatra.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.melsatra.common.webapi.pojo.device.NVDeviceNode;

import org.junit.Test;

public class NVDeviceNodeManagerTest {
    private static NVDeviceNode node(String serial, boolean local, String address, String key) {
        NVDeviceNode n = new NVDeviceNode();
        n.serialNumber = serial;
        n.isLocal = local;
        n.address = address;
        n.key = key;
        return n;
    }

    @Test
    public void serverNodeReplacesLocalOneAndKeepsItsAddress() {
        NVDeviceNodeManager m = new NVDeviceNodeManager();
        m.addAndMergeDeviceNode(node("A", false, null, "a"));
        assertTrue(m.addAndMergeDeviceNode(node("L", true, "127.0.0.1:1", "lan")));
        NVDeviceNode server = node("L", false, null, "srv");
        // Replacing the stored LAN node returns true, as adding a new one does.
        assertTrue(m.addAndMergeDeviceNode(server));
        assertEquals(2, m.size());
        // The server node takes over the LAN node's slot instead of being appended.
        assertSame(server, m.get(1));
        assertSame(server, m.getBySerialNumber("L"));
        assertTrue(server.isLocal);
        assertEquals("127.0.0.1:1", server.address);
        assertEquals("srv", server.key);
    }

    @Test
    public void localNodeUpdatesServerOneInPlace() {
        NVDeviceNodeManager m = new NVDeviceNodeManager();
        NVDeviceNode server = node("S", false, null, "srv");
        m.addAndMergeDeviceNode(server);
        // An update in place returns false, since the list itself did not change.
        assertFalse(m.addAndMergeDeviceNode(node("S", true, "127.0.0.1:2", "lan")));
        assertSame(server, m.get(0));
        assertTrue(server.isLocal);
        assertEquals("127.0.0.1:2", server.address);
        assertEquals("srv", server.key);
        // Now that the stored node is flagged local, a further LAN report overwrites its key as
        // well as its address.
        assertFalse(m.addAndMergeDeviceNode(node("S", true, "127.0.0.1:3", "lan2")));
        assertEquals("127.0.0.1:3", server.address);
        assertEquals("lan2", server.key);
        assertEquals(1, m.size());
    }

    @Test
    public void secondServerNodeReplacesFirstAndRemoveKeepsBothIndexes() {
        NVDeviceNodeManager m = new NVDeviceNodeManager();
        m.addAndMergeDeviceNode(node("X", false, null, "old"));
        m.addAndMergeDeviceNode(node("Y", false, null, "y"));
        NVDeviceNode again = node("X", false, null, "new");
        assertTrue(m.addAndMergeDeviceNode(again));
        // X was at index 0; the new server node ends up at index 1 after Y.
        assertSame(again, m.get(1));
        assertEquals("X", m.remove(1).serialNumber);
        assertEquals(null, m.getBySerialNumber("X"));
        // Out-of-range indexes give null rather than throwing.
        assertEquals(null, m.remove(5));
        assertEquals(null, m.get(-1));
    }
}
