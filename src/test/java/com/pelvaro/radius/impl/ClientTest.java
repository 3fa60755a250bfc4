/*
 * Runs the public API end to end against a local RADIUS server, which LocalFreeRadius.start brings
 * up once before any test: accept and reject, per-server secrets, NAS attributes, a challenge
 * answered on one session, accounting, and failover. The helpers build configurations with a
 * multiplier of 1.0 and two attempts, and send one Access-Request with an optional State.
 */
package com.pelvaro.radius.impl;

import static com.pelvaro.radius.RadiusPacket.*;
import static org.junit.jupiter.api.Assertions.*;

import com.pelvaro.radius.RadiusClient;
import com.pelvaro.radius.RadiusConfiguration;
import com.pelvaro.radius.RadiusPacket;
import com.pelvaro.radius.RadiusSession;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs of the library, through its public factory, against the local FreeRADIUS.
 */
class ClientTest {

    @BeforeAll
    static void startServer() throws Exception {
        LocalFreeRadius.start();
    }

    private static RadiusConfiguration configuration(long retryDelay, String... servers) {
        RadiusConfiguration configuration = RadiusClientFactory.createConfiguration();
        configuration.setServers(servers);
        configuration.setSecret(LocalFreeRadius.SECRET);
        // Equal waits and two sends per server: at 200 ms a silent server holds a request for
        // about 400 ms before failover.
        configuration.setRetryParameters(retryDelay, 1.0f, 2);
        return configuration;
    }

    private static RadiusPacket authenticate(RadiusClient client, RadiusSession session, String user,
            String password, byte[] state) throws IOException {
        RadiusPacket request = client.createPacket(CODE_ACCESS_REQUEST);
        request.setUserName(user);
        request.setUserPassword(password);
        // State is added only when given, as the first request of an exchange has none.
        if (state != null) {
            request.setAttribute(ATTRTYPE_STATE, state);
        }
        return session.sendRequest(request);
    }

    @Test
    void authenticatesWithAcceptOrReject() throws Exception {
        RadiusClient client = RadiusClientFactory.createClient(configuration(2000, LocalFreeRadius.AUTH_SERVER));
        RadiusSession session = client.createSession();
        RadiusPacket reply = authenticate(client, session, "alice", "wonderland", null);
        assertEquals(CODE_ACCESS_ACCEPT, reply.getCode());
        assertEquals("Hello, alice", reply.getStringAttribute(ATTRTYPE_REPLY_MESSAGE));
        // Same session and server; a wrong password must bring Access-Reject, not a timeout.
        assertEquals(CODE_ACCESS_REJECT, authenticate(client, session, "alice", "wrong", null).getCode());
        // A password of more than one 16-octet block
        assertEquals(CODE_ACCESS_ACCEPT,
                authenticate(client, session, "bob", "a password longer than 1 block", null).getCode());
        session.close();
    }

    @Test
    void serverSecretOverridesDefault() throws Exception {
        RadiusConfiguration configuration = configuration(2000);
        // The secret given with the server must win over the default secret set after it.
        configuration.setServersAndSecrets(new String[] { LocalFreeRadius.AUTH_SERVER },
                new String[] { LocalFreeRadius.SECRET });
        configuration.setSecret("wrong");
        RadiusClient client = RadiusClientFactory.createClient(configuration);
        // An accept can only come back with the right secret, as the secret hides the password and
        // checks the reply.
        assertEquals(CODE_ACCESS_ACCEPT,
                authenticate(client, client.createSession(), "alice", "wonderland", null).getCode());
        // A later setServers drops the server-specific secrets
        configuration.setServersAndSecrets(new String[] { LocalFreeRadius.AUTH_SERVER }, new String[] { "wrong" });
        configuration.setServers(new String[] { LocalFreeRadius.AUTH_SERVER });
        configuration.setSecret(LocalFreeRadius.SECRET);
        client = RadiusClientFactory.createClient(configuration);
        assertEquals(CODE_ACCESS_ACCEPT,
                authenticate(client, client.createSession(), "alice", "wonderland", null).getCode());
    }

    @Test
    void nasAttributesOnlyInAccessRequests() {
        RadiusConfiguration configuration = configuration(2000, LocalFreeRadius.AUTH_SERVER);
        configuration.setNasIdentifier("nas1");
        configuration.setNasIpAddress(new byte[] { 127, 0, 0, 1 });
        RadiusClient client = RadiusClientFactory.createClient(configuration);
        // Only createPacket is checked; nothing is sent, so the server is never contacted.
        RadiusPacket access = client.createPacket(CODE_ACCESS_REQUEST);
        assertEquals("nas1", access.getStringAttribute(ATTRTYPE_NAS_IDENTIFIER));
        assertArrayEquals(new byte[] { 127, 0, 0, 1 }, access.getAttribute(ATTRTYPE_NAS_IP_ADDRESS));
        RadiusPacket accounting = client.createPacket(CODE_ACCOUNTING_REQUEST);
        assertNull(accounting.getAttribute(ATTRTYPE_NAS_IDENTIFIER));
        assertNull(accounting.getAttribute(ATTRTYPE_NAS_IP_ADDRESS));
    }

    @Test
    void challengeIsAnsweredOnTheSameSession() throws Exception {
        RadiusClient client = RadiusClientFactory.createClient(configuration(2000, LocalFreeRadius.AUTH_SERVER));
        RadiusSession session = client.createSession();
        RadiusPacket challenge = authenticate(client, session, "carol", "carol", null);
        assertEquals(CODE_ACCESS_CHALLENGE, challenge.getCode());
        assertEquals("Enter the code", challenge.getStringAttribute(ATTRTYPE_REPLY_MESSAGE));
        // The State from the challenge goes back unchanged on the same session, so the answer
        // reaches the server that sent the challenge.
        RadiusPacket reply = authenticate(client, session, "carol", "4242", challenge.getAttribute(ATTRTYPE_STATE));
        assertEquals(CODE_ACCESS_ACCEPT, reply.getCode());
        session.close();
    }

    @Test
    void accountingGetsResponse() throws Exception {
        RadiusClient client = RadiusClientFactory.createClient(configuration(2000, LocalFreeRadius.ACCT_SERVER));
        RadiusPacket request = client.createPacket(CODE_ACCOUNTING_REQUEST);
        request.setUserName("alice");
        // Numeric attribute types set as raw octets and as UTF-8 text.
        request.setAttribute((byte) 40, new byte[] { 0, 0, 0, 1 });
        request.setStringAttribute((byte) 44, "session-1");
        // An Accounting-Response shows the server accepted the MD5 Request Authenticator and the
        // reply's authenticator checked out.
        assertEquals(CODE_ACCOUNTING_RESPONSE, client.createSession().sendRequest(request).getCode());
    }

    @Test
    void failsOverAndBlacklistsDeadServers() throws Exception {
        // Bound but not read until receiveAll, so it takes requests and never answers, like a dead
        // server.
        try (DatagramSocket dead = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            String deadServer = "127.0.0.1:" + dead.getLocalPort();
            // The dead server is listed first; the test expects the session to try it, wait out
            // both attempts, then fail over.
            RadiusClient client = RadiusClientFactory.createClient(
                    configuration(200, deadServer, LocalFreeRadius.AUTH_SERVER));
            assertEquals(CODE_ACCESS_ACCEPT,
                    authenticate(client, client.createSession(), "alice", "wonderland", null).getCode());
            // Two datagrams: both attempts at the dead server before failover.
            assertEquals(2, ClientEndpointTest.receiveAll(dead).size());
            // A new session goes straight to FreeRADIUS while the dead server is blacklisted.
            assertEquals(CODE_ACCESS_ACCEPT,
                    authenticate(client, client.createSession(), "alice", "wonderland", null).getCode());
            assertEquals(0, ClientEndpointTest.receiveAll(dead).size());

            // Every server dead: blacklisted, or back at once and already tried
            RadiusClient allDead = RadiusClientFactory.createClient(configuration(10, deadServer));
            // With one server, failover finds no server or the same one again; either way the call
            // must throw.
            assertThrows(IOException.class, () -> authenticate(allDead, allDead.createSession(), "a", "b", null));
            RadiusConfiguration noBlackList = configuration(10, deadServer);
            // With zero blacklist times the dead server comes straight back, as
            // TimeLimitedBlackList shows for zeros; the session's tried list is what ends the
            // call.
            noBlackList.setBlackListParameters(0, 0);
            RadiusClient retried = RadiusClientFactory.createClient(noBlackList);
            assertThrows(IOException.class, () -> authenticate(retried, retried.createSession(), "a", "b", null));
        }
    }
}
