/*
 * Unit tests for PacketImpl. One checks how attributes are stored, replaced, encoded as UTF-8,
 * length-checked and removed. The other signs a hand-built reply against a request that PacketImpl
 * encoded, then checks that decodeReply accepts it only when the secret, length, identifier and
 * content all match.
 */
package com.pelvaro.radius.impl;

import static com.pelvaro.radius.RadiusPacket.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.jupiter.api.Test;

class PacketImplTest {

    @Test
    void attributeRules() {
        PacketImpl packet = new PacketImpl(CODE_ACCESS_REQUEST);
        byte key = 25;
        packet.setAttributeValues(key, new byte[][] { { 1 }, { 2 } });
        assertArrayEquals(new byte[][] { { 1 }, { 2 } }, packet.getAttributeValues(key));
        // A single setAttribute call replaces both earlier values with one.
        packet.setAttribute(key, new byte[] { 3 });
        assertArrayEquals(new byte[][] { { 3 } }, packet.getAttributeValues(key));

        packet.setStringAttribute(ATTRTYPE_REPLY_MESSAGE, "h\u00e9");
        assertArrayEquals("h\u00e9".getBytes(StandardCharsets.UTF_8), packet.getAttribute(ATTRTYPE_REPLY_MESSAGE));
        assertThrows(IllegalArgumentException.class, () -> packet.setAttribute(ATTRTYPE_REPLY_MESSAGE, new byte[254]));
        assertEquals("h\u00e9", packet.getStringAttribute(ATTRTYPE_REPLY_MESSAGE));
        packet.setAttribute(ATTRTYPE_REPLY_MESSAGE, new byte[253]);

        packet.clearAttribute(key);
        assertNull(packet.getAttribute(key));
        assertNull(packet.getAttributeValues(key));
        // Clearing an attribute that is already absent does not throw.
        packet.clearAttribute(key);
    }

    /**
     * An Access-Accept with Reply-Message "ok", answering the given request.
     */
    private static byte[] reply(byte[] request, byte identifier, byte[] secret) throws Exception {
        // Layout: code, identifier, a two-byte length of 24 whose high byte stays 0, a 16-byte
        // authenticator at offset 4, then one attribute holding type, length 4 and "ok".
        byte[] reply = new byte[24];
        reply[0] = CODE_ACCESS_ACCEPT;
        reply[1] = identifier;
        reply[3] = 24;
        reply[20] = ATTRTYPE_REPLY_MESSAGE;
        reply[21] = 4;
        reply[22] = 'o';
        reply[23] = 'k';
        // The authenticator is MD5 over the first four reply bytes, the request's bytes 4 to 19,
        // the reply attributes and the secret, written into bytes 4 to 19.
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(reply, 0, 4);
        md5.update(request, 4, 16);
        md5.update(reply, 20, 4);
        md5.update(secret);
        System.arraycopy(md5.digest(), 0, reply, 4, 16);
        return reply;
    }

    @Test
    void onlyAValidReplyIsAccepted() throws Exception {
        byte[] secret = { 's' };
        byte[] request = new PacketImpl(CODE_ACCESS_REQUEST).encodeRequest(7, secret);
        byte[] reply = reply(request, (byte) 7, secret);
        PacketImpl decoded = PacketImpl.decodeReply(reply, reply.length, request, secret);
        assertEquals(CODE_ACCESS_ACCEPT, decoded.getCode());
        assertEquals("ok", decoded.getStringAttribute(ATTRTYPE_REPLY_MESSAGE));

        assertNull(PacketImpl.decodeReply(reply, reply.length, request, new byte[] { 't' }));
        // The length passed is one byte short of the 24 in the length field.
        assertNull(PacketImpl.decodeReply(reply, reply.length - 1, request, secret));
        byte[] otherIdentifier = reply(request, (byte) 8, secret);
        // This reply is correctly signed but carries identifier 8 against the request's 7, so the
        // identifier alone causes the rejection.
        assertNull(PacketImpl.decodeReply(otherIdentifier, reply.length, request, secret));
        // Flipping a bit of 'k' after signing makes the authenticator stop matching.
        reply[23] ^= 1;
        assertNull(PacketImpl.decodeReply(reply, reply.length, request, secret));
    }
}
