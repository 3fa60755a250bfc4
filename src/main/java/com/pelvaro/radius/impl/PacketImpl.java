/*
 * Holds a RADIUS packet as a code and an ordered list of raw attributes, and converts it to and
 * from datagrams. Setters store each value with its type and length octets in front, so
 * encodeRequest copies most attributes straight out. For an Access-Request it rewrites only the
 * User-Password and appends the Message-Authenticator. decodeReply parses a datagram into the same
 * list and accepts it only when its identifier and Response Authenticator match the encoded
 * request; the MD5 helpers serve both directions.
 */
package com.pelvaro.radius.impl;

import com.pelvaro.radius.RadiusPacket;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * RadiusPacket implementation object, with the wire format of RFC 2865 section 3.
 * <p>
 * Attributes are kept in the order they were set, each as it stands on the wire: type, length,
 * value. The User-Password is kept as given and hidden only in the encoded request.
 */
class PacketImpl implements RadiusPacket {

    private static final int HEADER_LENGTH = 20;
    private static final int AUTHENTICATOR_LENGTH = 16;
    private static final int MAX_VALUE_LENGTH = 253;
    private static final SecureRandom s_random = new SecureRandom();

    private final byte m_code;
    /**
     * The length octet counts the two header octets too, so a 3-octet value is stored as 5 octets.
     */
    private final List<byte[]> m_attributes = new ArrayList<>();

    /**
     * Constructs an empty packet.
     *
     * @param code the packet code, from the RadiusPacket definitions
     */
    PacketImpl(byte code) {
        m_code = code;
    }

    @Override
    public byte getCode() {
        return m_code;
    }

    @Override
    public void setAttribute(byte key, byte[] value) {
        setAttributeValues(key, new byte[][] { value });
    }

    @Override
    public byte[] getAttribute(byte key) {
        byte[][] values = getAttributeValues(key);
        return (values == null) ? null : values[0];
    }

    @Override
    public void clearAttribute(byte key) {
        m_attributes.removeIf(attribute -> attribute[0] == key);
    }

    @Override
    public void setAttributeValues(byte key, byte[][] value) {
        // All values are checked before anything changes, so a refused call leaves the packet as
        // it was.
        for (byte[] v : value) {
            // A value of 253 octets gives an attribute of 255, the most a length octet can hold.
            if (v.length > MAX_VALUE_LENGTH) {
                throw new IllegalArgumentException("Value of attribute " + key + " is longer than "
                        + MAX_VALUE_LENGTH + " octets");
            }
        }
        // Existing values of the key are dropped, so the new ones replace rather than add to them
        // and go to the end of the order; an empty array just clears the key.
        clearAttribute(key);
        for (byte[] v : value) {
            byte[] attribute = new byte[v.length + 2];
            attribute[0] = key;
            attribute[1] = (byte) attribute.length;
            System.arraycopy(v, 0, attribute, 2, v.length);
            m_attributes.add(attribute);
        }
    }

    @Override
    public byte[][] getAttributeValues(byte key) {
        List<byte[]> values = new ArrayList<>();
        for (byte[] attribute : m_attributes) {
            if (attribute[0] == key) {
                // Copies without the two header octets, so callers can't change the stored
                // attributes through the result.
                values.add(Arrays.copyOfRange(attribute, 2, attribute.length));
            }
        }
        // Null rather than an empty array when the type is absent, which getAttribute relies on.
        return values.isEmpty() ? null : values.toArray(new byte[0][]);
    }

    @Override
    public void setStringAttribute(byte key, String value) {
        setAttribute(key, value.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getStringAttribute(byte key) {
        byte[] value = getAttribute(key);
        return (value == null) ? null : new String(value, StandardCharsets.UTF_8);
    }

    @Override
    public void setUserName(String userName) {
        setStringAttribute(ATTRTYPE_USER_NAME, userName);
    }

    @Override
    public void setUserPassword(String userpass) {
        // Stored in plain form; encodeRequest hides it anew with each authenticator it picks.
        setAttribute(ATTRTYPE_USER_PASSWORD, userpass.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Encodes this packet as a request. An Access-Request gets a random Request Authenticator, its
     * User-Password hidden (RFC 2865 section 5.2) and a Message-Authenticator (RFC 3579 section
     * 3.2); any other request gets the Request Authenticator of RFC 2866 section 3.
     *
     * @param identifier the packet identifier, 0 to 255
     * @param secret the server's shared secret
     * @return the datagram to send
     */
    byte[] encodeRequest(int identifier, byte[] secret) {
        boolean access = (m_code == CODE_ACCESS_REQUEST);
        byte[] authenticator = new byte[AUTHENTICATOR_LENGTH];
        if (access) {
            s_random.nextBytes(authenticator);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The length octets start as zero and are filled in once every attribute has been written.
        out.writeBytes(new byte[] { m_code, (byte) identifier, 0, 0 });
        out.writeBytes(authenticator);
        for (byte[] attribute : m_attributes) {
            if (!access) {
                out.writeBytes(attribute);
            } else if (attribute[0] == ATTRTYPE_USER_PASSWORD) {
                out.writeBytes(hidePassword(attribute, secret, authenticator));
            } else if (attribute[0] != ATTRTYPE_MESSAGE_AUTHENTICATOR) {
                out.writeBytes(attribute);
            }
        }
        if (access) {
            // The value stays zero while the HMAC is computed over the whole packet.
            out.write(ATTRTYPE_MESSAGE_AUTHENTICATOR);
            out.write(2 + AUTHENTICATOR_LENGTH);
            out.writeBytes(new byte[AUTHENTICATOR_LENGTH]);
        }
        byte[] data = out.toByteArray();
        // Big-endian: a 300-octet packet gives octets 1 and 44. It must be set before either
        // digest, as both cover it.
        data[2] = (byte) (data.length >> 8);
        data[3] = (byte) data.length;
        if (access) {
            // The result overwrites the 16 zero octets at the end of the packet, the value of the
            // Message-Authenticator just appended.
            byte[] mac = hmacMd5(secret, data);
            System.arraycopy(mac, 0, data, data.length - AUTHENTICATOR_LENGTH, AUTHENTICATOR_LENGTH);
        } else {
            // The authenticator field is still zero here, as the digest requires.
            System.arraycopy(md5(data, secret), 0, data, 4, AUTHENTICATOR_LENGTH);
        }
        return data;
    }

    /**
     * Decodes a reply to a request encoded by encodeRequest.
     *
     * @param data the received datagram
     * @param length the number of octets received
     * @param request the encoded request, whose identifier and authenticator the reply must match
     * @param secret the server's shared secret
     * @return the reply, or null when the datagram isn't a valid reply to the request
     */
    static PacketImpl decodeReply(byte[] data, int length, byte[] request, byte[] secret) {
        // A datagram shorter than a header, or with an identifier other than the request's, is not
        // a reply to it.
        if (length < HEADER_LENGTH || data[1] != request[1]) {
            return null;
        }
        // Octets beyond the length field are padding, to be ignored (RFC 2865 section 3).
        int packetLength = ((data[2] & 0xff) << 8) | (data[3] & 0xff);
        // E.g. a length field of 26 with 30 octets received parses 26 and drops 4; a field of 40
        // rejects the datagram.
        if (packetLength < HEADER_LENGTH || packetLength > length) {
            return null;
        }
        PacketImpl reply = new PacketImpl(data[0]);
        int position = HEADER_LENGTH;
        while (position < packetLength) {
            // With one octet left there is no length octet, so 0 forces rejection.
            int attributeLength = (position + 1 < packetLength) ? (data[position + 1] & 0xff) : 0;
            // A length under 2 would never advance position; one running past packetLength would
            // read outside the packet.
            if (attributeLength < 2 || position + attributeLength > packetLength) {
                return null;
            }
            // Kept as on the wire, header octets included, as setAttributeValues stores them.
            reply.m_attributes.add(Arrays.copyOfRange(data, position, position + attributeLength));
            position += attributeLength;
        }
        // MD5 of the reply's code, identifier and length, the request's authenticator, the reply's
        // attributes and the secret.
        byte[] expected = md5(Arrays.copyOfRange(data, 0, 4), Arrays.copyOfRange(request, 4, HEADER_LENGTH),
                Arrays.copyOfRange(data, HEADER_LENGTH, packetLength), secret);
        // MessageDigest.isEqual takes the same time wherever the arrays differ; on mismatch the
        // parsed reply is discarded.
        return MessageDigest.isEqual(expected, Arrays.copyOfRange(data, 4, HEADER_LENGTH)) ? reply : null;
    }

    /**
     * Hides a User-Password attribute as RFC 2865 section 5.2 describes.
     */
    private static byte[] hidePassword(byte[] attribute, byte[] secret, byte[] authenticator) {
        int length = attribute.length - 2;
        // Padded with zeros to a multiple of 16 octets, at least one block.
        int padded = Math.max(AUTHENTICATOR_LENGTH,
                (length + AUTHENTICATOR_LENGTH - 1) / AUTHENTICATOR_LENGTH * AUTHENTICATOR_LENGTH);
        // E.g. a 5-octet password pads to 16 and makes an 18-octet attribute; 17 octets pad to 32;
        // an empty one still takes one 16-octet block.
        byte[] hidden = new byte[padded + 2];
        hidden[0] = ATTRTYPE_USER_PASSWORD;
        hidden[1] = (byte) hidden.length;
        System.arraycopy(attribute, 2, hidden, 2, length);
        byte[] previous = authenticator;
        for (int block = 2; block < hidden.length; block += AUTHENTICATOR_LENGTH) {
            // Each mask is MD5 of the secret and the previous hidden block, the first using the
            // Request Authenticator, so each block depends on the one before.
            byte[] mask = md5(secret, previous);
            for (int i = 0; i < AUTHENTICATOR_LENGTH; i++) {
                hidden[block + i] ^= mask[i];
            }
            previous = Arrays.copyOfRange(hidden, block, block + AUTHENTICATOR_LENGTH);
        }
        return hidden;
    }

    private static byte[] md5(byte[]... parts) {
        try {
            // A new digest per call, so calls share no state; the parts are hashed as one
            // concatenation in argument order.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            for (byte[] part : parts) {
                digest.update(part);
            }
            return digest.digest();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("MD5 not available", e);
        }
    }

    private static byte[] hmacMd5(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacMD5");
            mac.init(new SecretKeySpec(key, "HmacMD5"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HmacMD5 not available", e);
        }
    }
}
