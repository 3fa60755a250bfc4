package com.pelvaro.radius;

/**
 * A RADIUS client built from a RadiusConfiguration: it makes the packets and the sessions that
 * send them to the configured servers.
 */
public interface RadiusClient {

    /**
     * Creates a new RADIUS session object ready to perform RADIUS requests.
     *
     * @return the session object
     */
    RadiusSession createSession();

    /**
     * Creates a new RadiusPacket object with the provided packet type.
     *
     * @param packetType The type of packet to make (ACCESS_REQUEST,
     *            ACCOUNTING_REQUEST, etc.). From RadiusPacket definitions.
     * @return The RadiusPacket
     * @see RadiusPacket
     */
    RadiusPacket createPacket(byte packetType);
}
