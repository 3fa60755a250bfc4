package com.pelvaro.radius;

/**
 * Codes and attribute types are single octets as in RFC 2865, the RADIUS standard.
 */
public interface RadiusPacket {

    // RADIUS packet code
    public final static byte CODE_ACCESS_REQUEST = 1;
    /**
     * The accounting codes 4 and 5 are RFC 2866 values. The numbers are fixed by the protocol and
     * must not be renumbered.
     */
    public final static byte CODE_ACCESS_ACCEPT = 2;
    public final static byte CODE_ACCESS_REJECT = 3;
    public final static byte CODE_ACCOUNTING_REQUEST = 4;
    public final static byte CODE_ACCOUNTING_RESPONSE = 5;
    /**
     * Codes 6 to 10 are not used by this client, so Access-Challenge jumps to 11.
     */
    public final static byte CODE_ACCESS_CHALLENGE = 11;

    // RFC 2865
    public final static byte ATTRTYPE_USER_NAME = 1;
    /**
     * RFC 2865 requires this attribute to be hidden with the shared secret and request
     * authenticator, not sent as plain text.
     */
    public final static byte ATTRTYPE_USER_PASSWORD = 2;
    public final static byte ATTRTYPE_NAS_IP_ADDRESS = 4;
    public final static byte ATTRTYPE_REPLY_MESSAGE = 18;
    public final static byte ATTRTYPE_STATE = 24;
    /**
     * Java bytes are signed, so a type above 127 would need an explicit cast, e.g. (byte) 200.
     * Every type listed here is below 128.
     */
    public static final byte ATTRTYPE_NAS_IDENTIFIER = 32;

    // RFC 3579
    public static final byte ATTRTYPE_MESSAGE_AUTHENTICATOR = 80;

    byte getCode();

    /**
     * Adds an attribute (key, value) pair to this packet. If the attribute
     * already exists, it will be replaced.
     *
     * @param key    the key
     * @param value  the value
     */
    void setAttribute(
            byte key,
            byte[] value);

    /**
     * Retrieve attributes from this packet
     *
     * @param key
     *
     * @return the first value whose key is equal to &quot;key&quot;
     */
    byte[] getAttribute(
            byte key);

    /**
     * Removes an attribute from this packet. If the attribute does not exist,
     * this does nothing.
     *
     * @param key
     */
    void clearAttribute(
            byte key);

    /**
     * Adds an attribute (key, [value list]) pair to this packet. If the
     * attribute already exists, it will be replaced.
     *
     * @param key    the key
     * @param value  the array of values
     */
    void setAttributeValues(
            byte key,
            byte[][] value);

    /**
     * Retrieve all the values for a given key from this packet.
     *
     * @param key    the key
     *
     * @return an array containing all the values whose key is equal to
     *         &quot;key&quot;
     */
    byte[][] getAttributeValues(
            byte key);

    /**
     * Same as {@link RadiusPacket#setAttribute(byte, byte[])}but automatically
     * converts the value to UTF-8.
     *
     * @param key    the key for this attribute
     * @param value  the value for this attribute
     */
    void setStringAttribute(
            byte key,
            String value);

    /**
     * Same as {@link RadiusPacket#getAttribute(byte)}but automatically
     * converts the value
     * to a string.
     *
     * @param key
     *
     * @return the first value whose key is equal to &quot;key&quot;
     */
    String getStringAttribute(
            byte key);

    /**
     * Convenience wrapper around {@link RadiusPacket#setStringAttribute(byte,
     * String)} for
     * setting user name. Allows data to be characters such as '@'.
     *
     * @param userName the user name
     */
    void setUserName(
            String userName);

    /**
     * Convenience wrapper around {@link RadiusPacket#setAttribute(byte,
     * byte[])}for
     * setting the user password attribute. The value is converted to US-ASCII.
     *
     * @param userpass
     */
    void setUserPassword(
            String userpass);
}
