package com.pelvaro.radius.impl;

import com.pelvaro.radius.RadiusClient;
import com.pelvaro.radius.RadiusConfiguration;
import com.pelvaro.radius.RadiusPacket;
import com.pelvaro.radius.RadiusSession;

import java.io.IOException;
import java.util.Random;

/**
 * RadiusClient implementation object.
 * <p>
 * This object keeps a blacklist of servers that went down, so that requests can be shifted to other servers as
 * required, and selects the best server to use.
 */
class ClientImpl implements RadiusClient {

    private ConfigurationImpl m_config = null;
    private TimeLimitedBlackList m_serverBlackList = null;
    private Server m_servers[] = null;
    private Random m_rng = null;

    /**
     * Constructs a ClientImpl using the given configuration object.
     *
     * @param configuration The configuration object to use for defining the
     *            client's configuration.
     */
    public ClientImpl(RadiusConfiguration configuration) {
        // The client keeps its own copy, so later setter calls on the caller's configuration don't
        // change it. The cast requires a ConfigurationImpl.
        m_config = (ConfigurationImpl) configuration.clone();
        m_serverBlackList =
                new TimeLimitedBlackList(configuration.getBlackListDuration(), configuration.getBlackListRecoveryDelay());

        // Servers must have been set; a null list throws here. Server-specific secrets are paired
        // with servers by index.
        String[] servers = m_config.getServers();
        byte[][] secrets = m_config.getSecretsAsBytes();
        m_servers = new Server[servers.length];
        for (int i = 0; i < servers.length; i++) {
            // Falls back to the default secret for each server that has no specific one. That
            // fallback may itself be null if setSecret was never called.
            byte serverSecret[] = m_config.getSecretBytes();
            if (secrets != null && secrets[i] != null) {
                serverSecret = secrets[i];
            }
            m_servers[i] = new Server(servers[i], serverSecret);
        }
        // The presence of the Random is what selects random choice over first-available in
        // getBestServer.
        if (m_config.getLoadBalancingEnabled()) {
            m_rng = new Random();
        }
    }

    /**
     * Creates a new RADIUS session object ready to perform RADIUS requests.
     *
     * @return the session object
     */
    public RadiusSession createSession() {
        return new SessionImpl(this);
    }

    /**
     * Creates a new RadiusPacket object with the provided packet type.
     *
     * @param packetType The type of packet to make (ACCESS_REQUEST,
     *            ACCOUNTING_REQUEST, etc.). From RadiusPacket definitions.
     * @return The RadiusPacket
     * @see RadiusPacket
     * @see PacketImpl
     */
    public RadiusPacket createPacket(byte packetType) {
        RadiusPacket request = new PacketImpl(packetType);

        if (packetType == RadiusPacket.CODE_ACCESS_REQUEST) {
            if (m_config.getNasIdentifier() != null) {
                request.setStringAttribute(RadiusPacket.ATTRTYPE_NAS_IDENTIFIER, m_config.getNasIdentifier());
            }
            if (m_config.getNasIpAddress() != null) {
                request.setAttribute(RadiusPacket.ATTRTYPE_NAS_IP_ADDRESS, m_config.getNasIpAddress());
            }
        }

        return request;
    }

    /* Internal functions */
    ClientEndpoint checkOutEndpoint() throws IOException {
        // Every checkout builds a fresh endpoint from the current retry settings; endpoints are
        // closed on return, not pooled.
        return new ClientEndpoint(m_config.getRetryDelay(), m_config.getRetryMultiplier(), m_config.getRetryMaximum());
    }

    void returnEndpoint(ClientEndpoint endpoint) {
        endpoint.close();
    }

    /**
     * Replaces the endpoint previously allocated to a connection.
     *
     * @param oldEndpoint the old endpoint, which will be closed.
     * @return the new endpoint
     * @throws IOException if the new endpoint could not be created.
     */
    ClientEndpoint replaceEndpoint(ClientEndpoint oldEndpoint) throws IOException {
        returnEndpoint(oldEndpoint);
        return checkOutEndpoint();
    }

    /**
     * Retrieve the 'best' server currently known by the client
     *
     * @return The best server, or null if all servers are currently unavailable
     */
    Server getBestServer() {
        // A null or empty result means every server is blacklisted.
        Object[] servers = m_serverBlackList.filterAndHandleRecovery(m_servers);
        if (servers == null || servers.length == 0) {
            return null;
        }
        // Without load balancing, the earliest configured server still usable is always chosen, so
        // list order sets priority.
        if (m_rng == null) {
            return (Server) servers[0];
        } else {
            return (Server) servers[m_rng.nextInt(servers.length)];
        }
    }

    /**
     * Get next server to use and update blacklist when a server goes down.
     *
     * @param downServer The server that went down.
     *
     * @return The next best server, or null if all servers are down.
     */
    Server getNextServerAndMarkDown(Server downServer) {
        int i;

        // Matches by Server.equals; a server not in this client's list is rejected below.
        for (i = 0; i < m_servers.length && !m_servers[i].equals(downServer); i++) {
            ; // See if we can find the server
        }

        if (i >= m_servers.length) {
            throw new IllegalArgumentException("Down server is unknown");
        }

        // Mark server as down
        this.m_serverBlackList.add(m_servers[i]);

        // Copy servers, but so as to put servers following the
        // down server first in the servers array
        Server copy[] = new Server[m_servers.length];
        // Rotates the list to start just after the down server. For example, with 3 servers and i
        // = 1 the copy is [s2, s0, s1], so the down server comes last.
        for (int dst = 0, src = (i + 1) % m_servers.length; dst < m_servers.length; dst++, src = (src + 1)
                % m_servers.length) {
            copy[dst] = m_servers[src];
        }

        // Now get the next available server after the one that went down
        Object[] servers = m_serverBlackList.filterAndHandleRecovery(copy);

        // A null result means all servers, including ones not yet retried, are blacklisted.
        if (servers == null || servers.length == 0) {
            return null;
        } else {
            return (Server) servers[0];
        }
    }
}
