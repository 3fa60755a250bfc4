package com.pelvaro.radius.impl;

import com.pelvaro.radius.RadiusConfiguration;

import java.io.UnsupportedEncodingException;

/**
 * The retry setters clamp into the ranges declared by RadiusConfiguration. The blacklist and NAS
 * values are stored as given. Arrays are held by reference and shared with clones.
 */
final class ConfigurationImpl implements RadiusConfiguration {

    /* private variables */
    private byte[] m_NasIpAddress = null;
    private String m_NasIdentifier = null;
    private String[] m_servers = null;
    private byte[][] m_secrets = null;
    private boolean m_loadBalance = false;
    private byte[] m_defSecret = null;
    private long m_retryDelay = RETRY_DEFAULT_DELAY;
    private float m_retryMult = RETRY_DEFAULT_MULT;
    private int m_retryMax = RETRY_DEFAULT_RETRANS;
    private long m_blackListDuration = BLACKLIST_DEFAULT_DURATION;
    private long m_blackListRecoveryDelay = BLACKLIST_DEFAULT_RECOVERY_DELAY;

    /**
     * Default constructor.
     */
    ConfigurationImpl() {

    }

    /**
     * Copy Constructor
     */
    @SuppressWarnings("synthetic-access")
    ConfigurationImpl(ConfigurationImpl oldConfig) {
        // Copies array references only. Setters always install new arrays, so a later set on
        // either object doesn't reach the other. Writing into an array returned by a getter
        // reaches both.
        m_servers = oldConfig.m_servers;
        m_secrets = oldConfig.m_secrets;
        m_loadBalance = oldConfig.m_loadBalance;
        m_defSecret = oldConfig.m_defSecret;
        m_retryDelay = oldConfig.m_retryDelay;
        m_retryMult = oldConfig.m_retryMult;
        m_retryMax = oldConfig.m_retryMax;
        m_blackListDuration = oldConfig.m_blackListDuration;
        m_blackListRecoveryDelay = oldConfig.m_blackListRecoveryDelay;
        this.m_NasIdentifier = oldConfig.m_NasIdentifier;
        this.m_NasIpAddress = oldConfig.m_NasIpAddress;
    }

    /**
     * @return a copy of this object.
     */
    @Override
    public Object clone() {
        return new ConfigurationImpl(this);
    }

    /**
     * Sets the server list, which is an array of "host:port" strings.
     */
    @Override
    public void setServers(String[] servers) {
        // Builds a new array so the caller's array can change afterwards. A null array or null
        // entry throws before m_servers changes.
        String[] newServers = new String[servers.length];
        for (int i = 0; i < servers.length; i++) {
            newServers[i] = new String(servers[i]);
        }
        // Server-specific secrets set earlier belonged to the old list, so they are dropped and
        // every server uses the default secret.
        m_servers = newServers;
        m_secrets = null;
    }

    /**
     * Sets the server list, which is an array of "Host:Port" strings, and the
     * (server-specific) secrets (shared passwords) to use with each server.
     *
     * @param servers String array of server descriptions.
     * @param secrets String array of secrets with UTF-8 encoding.
     */
    @Override
    public void setServersAndSecrets(String[] servers, String[] secrets) {
        // Checked before anything changes, so a mismatch leaves the configuration as it was.
        if (servers.length != secrets.length) {
            throw new IllegalArgumentException("Length of servers and secrets arrays must be identical");
        }

        String[] newServers = new String[servers.length];
        for (int i = 0; i < servers.length; i++) {
            newServers[i] = new String(servers[i]);
        }

        byte[][] newSecrets = new byte[secrets.length][];
        for (int i = 0; i < secrets.length; i++) {
            // A null secret stays null, and ClientImpl then uses the default secret for that
            // server.
            newSecrets[i] = secretToBytes(secrets[i]);
        }

        // Both arrays are replaced together so their lengths stay equal.
        m_servers = newServers;
        m_secrets = newSecrets;
    }

    /**
     * Gets the current list of servers
     *
     * @return String array, or null, if no servers were configured.
     *
     * @see setServers()
     */
    @Override
    public String[] getServers() {
        // Returns the internal array, not a copy.
        return m_servers;
    }

    /**
     * Gets the current list of server-specific secrets.
     *
     * @return Array of shared secrets (strings), or null if no server-specific
     *         secrets were configured.
     *
     * @see setServersAndSecrets
     */
    @Override
    public String[] getSecrets() {
        // Null unless setServersAndSecrets has been called since the last setServers.
        if (m_secrets == null) {
            return null;
        }
        String[] secrets = new String[m_secrets.length];
        for (int i = 0; i < secrets.length; i++) {
            // Each entry is decoded as UTF-8; null entries stay null.
            secrets[i] = secretFromBytes(m_secrets[i]);
        }

        return secrets;
    }

    /**
     * Enables or disables automatic load balancing among servers.
     *
     * @param enabled Whether or not to enable load balancing.
     */
    @Override
    public void setLoadBalancingEnabled(boolean enabled) {
        m_loadBalance = enabled;
    }

    /**
     * Returns the enabled-status of automatic load balancing
     *
     * @return 'true' if load balancing is enabled; 'false' otherwise.
     */
    @Override
    public boolean getLoadBalancingEnabled() {
        return m_loadBalance;
    }

    /**
     * Sets the parameters for automatic retransmission of outstanding records.
     *
     * @param delayInitial Initial delay to wait for after a request before
     *            re-sending it.
     * @param delayMultiplier Factor to increase subsequent delays before
     *            re-sending a given request. New delay is equal to the old
     *            delay multiplied by the factor.
     * @param retriesMax Maximum numbers of times a given request is attempted.
     *
     */
    @Override
    public void setRetryParameters(long delayInitial, float delayMultiplier, int retriesMax) {
        // Each value is clamped on its own; out-of-range input is adjusted, not rejected.
        setRetryDelay(delayInitial);
        setRetryMultiplier(delayMultiplier);
        setRetryMaximum(retriesMax);
    }

    /**
     * Set the initial clinet-wide delay to wait for after a request before
     * re-sending it.
     *
     * @param delay Initial delay. Value is clamped to min and max values; if
     *            value is lower than associated minimum, it is set to minimum;
     *            if it is higher than associated maximum, it is set to maximum.
     */
    @Override
    public void setRetryDelay(long delay) {
        if (delay < RETRY_MIN_DELAY) {
            m_retryDelay = RETRY_MIN_DELAY;
        } else if (delay > RETRY_MAX_DELAY) {
            m_retryDelay = RETRY_MAX_DELAY;
        } else {
            m_retryDelay = delay;
        }
    }

    /**
     * Gets the initial client-wide delay to wait for after a request before
     * re-sending it.
     *
     * @return the delay, in milliseconds.
     */
    @Override
    public long getRetryDelay() {
        return m_retryDelay;
    }

    /**
     * Sets the factor to increase subsequent delays before re-sending a given
     * request.
     *
     * @param delayMultiplier New factor.
     */
    @Override
    public void setRetryMultiplier(float delayMultiplier) {
        // A NaN input fails both comparisons and is stored unchanged.
        if (delayMultiplier < RETRY_MIN_MULT) {
            m_retryMult = RETRY_MIN_MULT;
        } else if (delayMultiplier > RETRY_MAX_MULT) {
            m_retryMult = RETRY_MAX_MULT;
        } else {
            m_retryMult = delayMultiplier;
        }
    }

    @Override
    public void setNasIpAddress(byte[] inetAddr) {
        // Stored without copying. When non-null, ClientImpl adds it to every Access-Request it
        // creates.
        this.m_NasIpAddress = inetAddr;
    }
    
    @Override
    public byte[] getNasIpAddress() {
        return m_NasIpAddress;
    }
    
    @Override
    public void setNasIdentifier(String nasIdentifier) {
        // Null makes ClientImpl.createPacket leave out the NAS-Identifier attribute.
        this.m_NasIdentifier = nasIdentifier;
    }
    
    @Override
    public String getNasIdentifier() {
        return m_NasIdentifier;
    }

    /**
     * Gets the factor to increase subsequent delays before re-sending a given
     * request.
     *
     * @return factor value.
     */
    @Override
    public float getRetryMultiplier() {
        return m_retryMult;
    }

    /**
     * Sets maximum number of times a given request can be attempted. Client
     * will attempt to re-send requests for which responses have not been
     * returned within timeout period.
     *
     * @param retriesMax maximum number of times
     */
    @Override
    public void setRetryMaximum(int retriesMax) {
        // Examples: -1 becomes 0 and 500 becomes 100.
        if (retriesMax < RETRY_MIN_RETRANS) {
            m_retryMax = RETRY_MIN_RETRANS;
        } else if (retriesMax > RETRY_MAX_RETRANS) {
            m_retryMax = RETRY_MAX_RETRANS;
        } else {
            m_retryMax = retriesMax;
        }
    }

    /**
     * Gets maximum number of times a given request can be attempted
     *
     * @return maximum number of attempts
     */
    @Override
    public int getRetryMaximum() {
        return m_retryMax;
    }

    /**
     * Sets the parameters that govern the behaviour of server status
     * (un)blacklisting.
     *
     * @param duration Minimum duration of time that servers will remain
     *            blacklisted. Set to zero for no minimum.
     * @param recoveryPeriod Period of time in which servers that have become
     *            alive will be excluded from load-balancing. Set to zero for no
     *            recovery period.
     */
    @Override
    public void setBlackListParameters(long duration, long recoveryPeriod) {
        // Neither value is checked, so negative values are stored as given.
        m_blackListDuration = duration;
        m_blackListRecoveryDelay = recoveryPeriod;
    }

    /**
     * Gets the minimum duration of blacklisting,measured in milliseconds.
     *
     * @return Duration of blacklisting
     */
    @Override
    public long getBlackListDuration() {
        return m_blackListDuration;
    }

    /**
     * Gets the recovery period for servers that have become alive after having
     * been blacklisted. This period is measured in milliseconds.
     *
     * @return Length of recovery period.
     */
    @Override
    public long getBlackListRecoveryDelay() {
        return m_blackListRecoveryDelay;
    }

    /**
     * Sets the (default) shared key for outgoing RADIUS connections.
     *
     * @param secretKey A UTF-8 string encoding secret this client uses to
     *            connect to RADIUS servers.
     */
    @Override
    public void setSecret(String secretKey) {
        // A null key clears the default secret.
        m_defSecret = secretToBytes(secretKey);
    }

    /**
     *
     * @return the Secret.
     */
    @Override
    public String getSecret() {
        return secretFromBytes(m_defSecret);
    }

    /**
     * Internal array, used by ClientImpl as the fallback secret.
     */
    public byte[] getSecretBytes() {
        return m_defSecret;
    }

    /**
     * Internal array, or null. When present it has one entry per server.
     */
    public byte[][] getSecretsAsBytes() {
        return m_secrets;
    }

    @SuppressWarnings("synthetic-access")
    @Override
    public boolean equals(Object obj) {
        // Goes through the RadiusConfiguration getters so other implementations can compare equal.
        // Secrets are compared as decoded strings.
        if (obj == null) {
            return false;
        }

        if (!(obj instanceof RadiusConfiguration)) {
            return false;
        }

        RadiusConfiguration a = this;
        RadiusConfiguration b = (RadiusConfiguration) obj;

        if (a == b) {
            return true;
        }

        if (a.getBlackListDuration() != b.getBlackListDuration()) {
            return false;
        }

        if (a.getBlackListRecoveryDelay() != b.getBlackListRecoveryDelay()) {
            return false;
        }

        if (a.getLoadBalancingEnabled() != b.getLoadBalancingEnabled()) {
            return false;
        }

        if (a.getRetryDelay() != b.getRetryDelay()) {
            return false;
        }

        if (a.getRetryMaximum() != b.getRetryMaximum()) {
            return false;
        }

        // Float != means two NaN multipliers never compare equal.
        if (a.getRetryMultiplier() != b.getRetryMultiplier()) {
            return false;
        }

        if (!stringEquals(a.getSecret(), b.getSecret())) {
            return false;
        }

        if (!arrayEquals(a.getServers(), b.getServers())) {
            return false;
        }

        if (!arrayEquals(a.getSecrets(), b.getSecrets())) {
            return false;
        }
        
        if (!stringEquals(a.getNasIdentifier(), b.getNasIdentifier())) {
            return false;
        }
        // The byte overload is needed because arrays don't compare by content with equals.
        if (!arrayEquals(a.getNasIpAddress(), b.getNasIpAddress())) {
            return false;
        }
        return true;
    }

    private boolean arrayEquals(byte[] a, byte[] b) {
        if (a == b) {
            return true;
        }

        if (a == null || b == null) {
            return false;
        }

        if (a.length != b.length) {
            return false;
        }

        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Element-wise comparison in which two nulls count as equal. Both arrays must hold entries in
     * the same order.
     */
    private boolean arrayEquals(Object[] a, Object[] b) {
        if (a == b) {
            return true;
        }

        if (a == null || b == null) {
            return false;
        }

        if (a.length != b.length) {
            return false;
        }

        for (int i = 0; i < a.length; i++) {
            if (a[i] != null) {
                if (!a[i].equals(b[i])) {
                    return false;
                }
            } else {
                if (b[i] != null) {
                    return false;
                }
            }
        }

        return true;
    }

    private boolean stringEquals(String a, String b) {
        return (a != null) ? a.equals(b) : (b == null);
    }

    public byte[] secretToBytes(String secret) {
        try {
            // Every Java platform must support UTF-8, so the catch only turns the checked
            // exception into an unchecked one.
            return (secret == null) ? null : secret.getBytes("UTF8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UTF8 encoding not available");
        }
    }

    public String secretFromBytes(byte[] secret) {
        try {
            return (secret == null) ? null : new String(secret, "UTF8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UTF8 encoding not available");
        }
    }
}
