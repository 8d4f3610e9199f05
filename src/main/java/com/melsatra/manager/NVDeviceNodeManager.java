/*
 * Keeps device nodes in an insertion-ordered list together with a map keyed by serial number, so
 * callers can look a node up by index or by serial. Both structures are changed together by
 * remove, clear and addAndMergeDeviceNode, and each must hold the same nodes. Merging settles a
 * repeated serial number by the nodes' isLocal flags. Depending on the case, it either updates the
 * stored node in place or swaps the new node in at the end of the list.
 */
package com.melsatra.manager;

import com.melsatra.common.webapi.pojo.device.NVDeviceNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NVDeviceNodeManager {
    /**
     * Nodes in the order they were added or replaced; positions here are the indexes used by get
     * and remove.
     */
    private List<NVDeviceNode> nodes        = new ArrayList<NVDeviceNode>();
    /**
     * The same nodes keyed by serialNumber; a serial maps to at most one node, which is also in
     * nodes.
     */
    private Map<String, NVDeviceNode> nodesCache = new HashMap<String, NVDeviceNode>();
    
    public NVDeviceNodeManager() {
        
    }

    public NVDeviceNode get(int index) {
        // An out-of-range index gives null instead of throwing, so callers must check the result.
        return index >= 0 && index < nodes.size() ? nodes.get(index) : null;
    }
    
    public NVDeviceNode getBySerialNumber(final String serial) {
        return nodesCache.get(serial);
    }
    
    public NVDeviceNode remove(int index) {
        NVDeviceNode node = null;
        if (index >= 0 && index < nodes.size()) {
            node = nodes.remove(index);
            // Drops the map entry too, keeping both structures in step.
            nodesCache.remove(node.serialNumber);
        }
        return node;
    }

    public int size() {
        return nodes.size();
    }
    
    public void clear() {
        this.nodes.clear();
        this.nodesCache.clear();
    }
    
    /**
     * Returns false only when the stored node was updated in place and the argument was not
     * stored. Case trace: no stored node stores the new one; stored local with new remote swaps in
     * the new node, which takes the old address and isLocal=true; stored remote with new local
     * copies the new address into the stored node and marks it local; both local copy address and
     * key; both remote swap in the new node.
     */
    public boolean addAndMergeDeviceNode(final NVDeviceNode node) {
        boolean result = true;
        NVDeviceNode old = this.nodesCache.get(node.serialNumber);
        if (old == null) {
            this.nodesCache.put(node.serialNumber, node);
            this.nodes.add(node);
        } else if (old.isLocal == true && !node.isLocal) {
            node.address = old.address;
            node.isLocal = true;
            this.nodesCache.remove(node.serialNumber);
            this.nodesCache.put(node.serialNumber, node);
            // The swapped-in node goes to the end, so every node after the old one moves down one
            // index; for example, replacing index 1 of 4 puts the new node at index 3.
            this.nodes.remove(old);
            this.nodes.add(node);
        } else if (old.isLocal == false && node.isLocal == true) {
            old.address = node.address;
            old.isLocal = true;
            result = false;
        } else if (old.isLocal == true && node.isLocal == true) {
            old.address = node.address;
            old.key = node.key;
            result = false;
        } else {
            this.nodesCache.remove(node.serialNumber);
            this.nodesCache.put(node.serialNumber, node);
            this.nodes.remove(old);
            this.nodes.add(node);
        }
        return result;
    }
}
