/*
 * Describes one RADIUS server as a socket address plus the secret octets used with it, built from
 * "host:port" text that is also its printed name.
 */
package com.pelvaro.radius.impl;

import java.net.InetSocketAddress;

/**
 * A RADIUS server of a client: its address and its shared secret. The client hands its own Server
 * objects around, so object identity serves as equality.
 */
final class Server {

    private final String m_name;
    private final InetSocketAddress m_address;
    private final byte[] m_secret;

    /**
     * @param hostPort "host:port", split at the last ':'
     * @param secret the shared secret to use with this server
     * @throws IllegalArgumentException if the port is missing or not a valid port number
     */
    Server(String hostPort, byte[] secret) {
        int colon = hostPort.lastIndexOf(':');
        // The port is parsed first, so a string without one fails with NumberFormatException.
        int port = Integer.parseInt(hostPort.substring(colon + 1));
        m_name = hostPort;
        // InetSocketAddress tries to resolve the host now and throws IllegalArgumentException for
        // a port outside 0 to 65535.
        m_address = new InetSocketAddress(hostPort.substring(0, colon), port);
        m_secret = secret;
    }

    InetSocketAddress getAddress() {
        return m_address;
    }

    byte[] getSecret() {
        return m_secret;
    }

    /**
     * @return the "host:port" text this server was made from
     */
    @Override
    public String toString() {
        return m_name;
    }
}
