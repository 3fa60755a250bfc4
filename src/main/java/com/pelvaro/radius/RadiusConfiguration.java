package com.pelvaro.radius;

/**
 * Implementations are cloned by ClientImpl and the clone cast to ConfigurationImpl, so a
 * configuration from any other class fails when a client is built from it.
 */
public interface RadiusConfiguration {

    /**
     * Retry delays are in milliseconds. ConfigurationImpl clamps set values into [RETRY_MIN_DELAY,
     * RETRY_MAX_DELAY], so 5 becomes 10 and 90000 becomes 60000.
     */
    final int RETRY_DEFAULT_DELAY = 2000;
    final int RETRY_MIN_DELAY = 10;
    final int RETRY_MAX_DELAY = 60000;

    /**
     * The multiplier is clamped into [1.0, 100.0], so successive delays never shrink. Following
     * the rule described at setRetryParameters, 2000 ms with 1.4 gives 2000, 2800, 3920 ms.
     */
    final float RETRY_DEFAULT_MULT = 1.4f;
    final float RETRY_MIN_MULT = 1.0f;
    final float RETRY_MAX_MULT = 100.0f;

    /**
     * Maximum attempts, clamped into [0, 100] by ConfigurationImpl.
     */
    final int RETRY_DEFAULT_RETRANS = 5;
    final int RETRY_MIN_RETRANS = 0;
    final int RETRY_MAX_RETRANS = 100;

    /**
     * Blacklist times are in milliseconds. Unlike the retry values, ConfigurationImpl stores them
     * without clamping.
     */
    final long BLACKLIST_DEFAULT_DURATION = 300000; // 5*60*1000 is 5 minutes in milliseconds
    final long BLACKLIST_DEFAULT_RECOVERY_DELAY = 10000; // 10 * 1000 is 10 seconds in milliseconds

    /**
     * ClientImpl casts the result to ConfigurationImpl. In that class the copy shares its server,
     * secret and NAS address arrays with the original.
     */
    Object clone();

    /**
     * Tells this configuration the set of RADIUS server(s) this client should
     * communicate with
     *
     * @param servers An array of server: strings "host:port"
     */
    void setServers(String servers[]);

    /**
     * Tells the configuration the servers and (server-specific) secrets to use
     * in communicating with RADIUS servers.
     *
     * @param servers Array of server description strings
     * @param secrets Array of shared secrets to use (with UTF-8 encoding)
     *
     * @see setServers()
     */
    void setServersAndSecrets(String servers[], String secrets[]);

    /**
     * Gets the current list of servers
     *
     * @return String array, or null, if no servers were configured.
     *
     * @see setServers(String[])
     */
    String[] getServers();

    /**
     * Gets the current list of server-specific secrets.
     *
     * @return Array of shared secrets (strings).
     *
     * @see setServersAndSecrets
     */
    public String[] getSecrets();

    /**
     * Sets the NAS IP address
     *
     * @param nasIpAddress byte array representing InetAddress of the NAS
     */
    void setNasIpAddress(byte[] nasIpAddress);

    /**
     * @return the NAS IP Address
     */
    byte[] getNasIpAddress();

    /**
     * Sets the NAS identifier
     *
     * @param nasIdentifier the identifier of the NAS
     */
    void setNasIdentifier(String nasIdentifier);

    /**
     * @return the NAS identifier
     */
    String getNasIdentifier();

    /**
     * Enables or disables automatic load balancing among servers.
     *
     * @param enabled Whether or not to enable load balancing.
     */
    void setLoadBalancingEnabled(boolean enabled);

    /**
     * Returns the enabled-status of automatic load balancing
     *
     * @return 'true' if load balancing is enabled, 'false' otherwise.
     */
    boolean getLoadBalancingEnabled();

    /**
     * Sets the parameters for automatic retransmission of outstanding records.
     *
     * @param initialDelay Initial delay to wait for after a request before
     *            re-sending it
     * @param delayMultiplier Factor to increase subsequent delays before
     *            re-sending a given request. New delay is equal to the old
     *            delay multiplied by the factor.
     * @param maxRetries Maximum numbers of times a given request is attempted
     *
     */
    void setRetryParameters(long initialDelay, float delayMultiplier, int maxRetries);

    /**
     * Set the initial delay to wait for after a request before re-sending it.
     *
     * @param initDelay New delay
     */
    void setRetryDelay(long initDelay);

    /**
     * Gets the initial delay to wait for after a request before re-sending it.
     *
     * @return the delay
     */
    long getRetryDelay();

    /**
     * Sets the factor to increase subsequent delays before re-sending a given
     * request.
     *
     * @param delayMultiplier New factor (positive float number)
     */
    void setRetryMultiplier(float delayMultiplier);

    /**
     * Gets the factor to increase subsequent delays before re-sending a given
     * request.
     *
     * @return factor value.
     */
    float getRetryMultiplier();

    /**
     * Sets maximum number of times a given request can be attempted. Client
     * will attempt to re-send requests for which responses have not been
     * returned within timeout period.
     *
     * @param maxRetries maximum number of times a given request is attempted
     */
    void setRetryMaximum(int maxRetries);

    /**
     * Gets maximum number of times a given request can be attempted
     *
     * @return maximum number of attempts
     */
    int getRetryMaximum();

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
    void setBlackListParameters(long duration, long recoveryPeriod);

    /**
     * Gets the minimum duration of blacklisting,measured in milliseconds.
     *
     * @return Duration of blacklisting
     */
    long getBlackListDuration();

    /**
     * Gets the recovery period for servers that have become alive after having
     * been blacklisted. This period is measured in milliseconds.
     *
     * @return Length of recovery period.
     */
    long getBlackListRecoveryDelay();

    /**
     * Set the (global and default) secret for this client.
     *
     * @param secret A shared secret usied by this client to connect to servers
     * @see setServersAndSecrets
     */
    void setSecret(String secret);

    /**
     * @return the shared secret used to connect to servers
     */
    String getSecret();

    /**
     * ConfigurationImpl compares through these getters, so it can equal any implementation that
     * reports the same values.
     */
    boolean equals(Object obj);
}
