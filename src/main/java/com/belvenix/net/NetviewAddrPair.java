package com.belvenix.net;

/**
 * A server or camera address written "host:port".
 */
public class NetviewAddrPair {
    public String addr;
    public int port;

    public NetviewAddrPair(String addr, int port) {
        this.addr = addr;
        this.port = port;
    }

    /**
     * Parses "host:port" at the last colon. Returns null for null, a missing host or a port that
     * is not a number.
     */
    public static NetviewAddrPair getInstance(String hostAndPort) {
        if (hostAndPort == null) {
            return null;
        }
        int i = hostAndPort.trim().lastIndexOf(':');
        if (i <= 0) {
            return null;
        }
        try {
            int port = Integer.parseInt(hostAndPort.trim().substring(i + 1));
            return new NetviewAddrPair(hostAndPort.trim().substring(0, i), port);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return addr + ":" + port;
    }
}
