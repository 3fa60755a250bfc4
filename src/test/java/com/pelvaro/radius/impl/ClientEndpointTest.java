/*
 * Checks ClientEndpoint's retransmission against a UDP socket that never answers: the endpoint
 * must wait out its growing delays, send exactly its maximum number of datagrams, and send the
 * same bytes each time.
 */
package com.pelvaro.radius.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.pelvaro.radius.RadiusPacket;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class ClientEndpointTest {

    /**
     * Reads the datagrams waiting on a socket, until none comes for 100 ms.
     */
    static List<byte[]> receiveAll(DatagramSocket socket) throws IOException {
        List<byte[]> datagrams = new ArrayList<>();
        socket.setSoTimeout(100);
        DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
        while (true) {
            try {
                socket.receive(packet);
            } catch (SocketTimeoutException e) {
                return datagrams;
            }
            // Copied out because the same buffer is reused for each datagram.
            datagrams.add(Arrays.copyOf(packet.getData(), packet.getLength()));
        }
    }

    @Test
    void retransmitsTheSameDatagramThenGivesUp() throws Exception {
        try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            ClientEndpoint endpoint = new ClientEndpoint(10, 2.0f, 3);
            PacketImpl request = new PacketImpl(RadiusPacket.CODE_ACCESS_REQUEST);
            request.setUserName("alice");
            long start = System.currentTimeMillis();
            assertNull(endpoint.sendRequest(new Server("127.0.0.1:" + silent.getLocalPort(), new byte[] { 1 }), request));
            // Waits of 10, 20 and 40 ms
            assertTrue(System.currentTimeMillis() - start >= 70);
            // The datagrams were sent before this, so the silent socket can still read them after
            // the endpoint's socket closes.
            endpoint.close();
            List<byte[]> received = receiveAll(silent);
            assertEquals(3, received.size());
            for (byte[] datagram : received) {
                // Identical bytes show the identifier and authenticator were not renewed between
                // attempts.
                assertArrayEquals(received.get(0), datagram);
            }
        }
    }
}
