/*
 * Pins a session to one server: the first sendRequest asks the client for its best server and
 * checks out an endpoint, and later calls reuse both. When no reply comes, the session asks the
 * client for the next server, swaps its endpoint for a new one and retries there. A list of
 * servers tried stops the loop instead of cycling.
 */
package com.pelvaro.radius.impl;

import com.pelvaro.radius.RadiusPacket;
import com.pelvaro.radius.RadiusSession;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

/**
 * RadiusSession implementation object.
 * <p>
 * The first request picks the client's best server and checks out an endpoint; later requests go
 * to the same server through the same endpoint until the server stops answering.
 */
final class SessionImpl implements RadiusSession {

    private final ClientImpl m_client;
    /**
     * Null until the first request; afterwards it holds the last server tried, even after a
     * failure.
     */
    private Server m_server = null;
    private ClientEndpoint m_endpoint = null;

    /**
     * @param client the client whose servers and endpoints this session uses
     */
    SessionImpl(ClientImpl client) {
        m_client = client;
    }

    /**
     * Sends a request, failing over to the client's next server each time one doesn't answer.
     * The request must have been made by the client's createPacket.
     *
     * @param request the request
     * @return the server's reply
     * @throws IOException if no server is available, or every server tried failed to answer
     */
    @Override
    public RadiusPacket sendRequest(RadiusPacket request) throws IOException {
        if (m_server == null) {
            m_server = m_client.getBestServer();
            if (m_server == null) {
                throw new IOException("No RADIUS server is available");
            }
        }
        if (m_endpoint == null) {
            // Also runs after close, which nulls the endpoint, so a closed session checks out a
            // new one on its next request.
            m_endpoint = m_client.checkOutEndpoint();
        }
        // Built anew for each call, so a server that failed in an earlier call can be tried again.
        List<Server> tried = new ArrayList<>();
        while (true) {
            tried.add(m_server);
            PacketImpl reply = m_endpoint.sendRequest(m_server, (PacketImpl) request);
            if (reply != null) {
                return reply;
            }
            Server next = m_client.getNextServerAndMarkDown(m_server);
            // E.g. with servers A and B both silent: A is tried, then B; if the client then names
            // A again, it is in tried and the call fails.
            if (next == null || tried.contains(next)) {
                // SocketTimeoutException is an IOException, matching the declared throws.
                throw new SocketTimeoutException("No reply from RADIUS server " + m_server);
            }
            m_endpoint = m_client.replaceEndpoint(m_endpoint);
            m_server = next;
        }
    }

    /**
     * Gives the session's endpoint back to the client.
     */
    @Override
    public void close() {
        if (m_endpoint != null) {
            m_client.returnEndpoint(m_endpoint);
            // Nulled so a second close gives nothing back.
            m_endpoint = null;
        }
    }
}
