package com.pelvaro.radius;

import java.io.IOException;

/**
 * A series of requests to one server. Every request of a session goes to the server of its first
 * request, unless that server stops answering, so an answer to an Access-Challenge reaches the
 * server that sent the challenge.
 */
public interface RadiusSession {

    /**
     * Sends a request and waits for the server's reply, retransmitting it and failing over to the
     * next server when no reply comes.
     *
     * @param request a packet made by RadiusClient.createPacket
     * @return the reply: Access-Accept, Access-Reject, Access-Challenge or Accounting-Response
     * @throws IOException if no server is available or none answered
     */
    RadiusPacket sendRequest(RadiusPacket request) throws IOException;

    /**
     * Ends the session and gives its endpoint back to the client.
     */
    void close();
}
