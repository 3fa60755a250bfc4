/*
 * Sends one encoded request over a single UDP socket and waits for its reply, retransmitting the
 * identical datagram with a growing wait. Each call takes the next identifier and encodes the
 * request once with the server's secret. Every datagram from that server's address goes to
 * PacketImpl.decodeReply, which matches it against the encoded request. The identifier counter and
 * the socket persist across calls.
 */
package com.pelvaro.radius.impl;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;

/**
 * One UDP socket on an ephemeral local port, through which a session sends its requests and
 * retransmits them while no reply comes.
 */
final class ClientEndpoint {

    // The largest RADIUS packet (RFC 2865 section 3)
    private static final int MAX_PACKET_LENGTH = 4096;

    private final long m_retryDelay;
    private final float m_retryMultiplier;
    private final int m_retryMaximum;
    private final DatagramSocket m_socket;
    /**
     * Last identifier used; it is incremented before each request and wraps from 255 to 0.
     */
    private int m_identifier = 0;

    /**
     * @param retryDelay the first wait for a reply, in milliseconds
     * @param retryMultiplier the factor from each wait to the next
     * @param retryMaximum the number of times a request is sent at most
     * @throws IOException if the socket can't be opened
     */
    ClientEndpoint(long retryDelay, float retryMultiplier, int retryMaximum) throws IOException {
        m_retryDelay = retryDelay;
        m_retryMultiplier = retryMultiplier;
        m_retryMaximum = retryMaximum;
        m_socket = new DatagramSocket();
    }

    /**
     * Sends a request to a server, the same datagram each time, until a valid reply comes or the
     * attempts run out.
     *
     * @param server the server to send to
     * @param request the request
     * @return the reply, or null when no valid reply came
     * @throws IOException if the socket fails
     */
    PacketImpl sendRequest(Server server, PacketImpl request) throws IOException {
        m_identifier = (m_identifier + 1) & 0xff;
        byte[] data = request.encodeRequest(m_identifier, server.getSecret());
        DatagramPacket out = new DatagramPacket(data, data.length, server.getAddress());
        DatagramPacket in = new DatagramPacket(new byte[MAX_PACKET_LENGTH], MAX_PACKET_LENGTH);
        // With retryDelay 10, multiplier 2 and maximum 3 the waits are 10, 20 and 40 ms; a maximum
        // of zero sends nothing and returns null.
        long delay = m_retryDelay;
        for (int attempt = 0; attempt < m_retryMaximum; attempt++) {
            m_socket.send(out);
            // A fixed deadline, so ignored datagrams don't extend the wait; the inner loop
            // recomputes what is left after each one.
            long end = System.currentTimeMillis() + delay;
            for (long left = delay; left > 0; left = end - System.currentTimeMillis()) {
                // left is positive here, so the timeout is at least 1 ms and never 0, which would
                // block without limit.
                m_socket.setSoTimeout((int) Math.min(left, Integer.MAX_VALUE));
                // receive shrinks the packet's length to the datagram it got, so it is reset to
                // the full buffer each time.
                in.setLength(MAX_PACKET_LENGTH);
                try {
                    m_socket.receive(in);
                } catch (SocketTimeoutException e) {
                    break;
                }
                // Datagrams from elsewhere, and invalid ones, are ignored for the time left.
                if (server.getAddress().equals(in.getSocketAddress())) {
                    PacketImpl reply = PacketImpl.decodeReply(in.getData(), in.getLength(), data, server.getSecret());
                    if (reply != null) {
                        return reply;
                    }
                }
            }
            // Truncated to whole milliseconds: 15 ms times 1.5 gives 22.
            delay = (long) (delay * m_retryMultiplier);
        }
        return null;
    }

    void close() {
        m_socket.close();
    }
}
