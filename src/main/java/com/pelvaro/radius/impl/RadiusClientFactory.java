/*
 * Gives outside code its way in: it hands out ConfigurationImpl and ClientImpl objects behind the
 * public interfaces, so callers never name the implementation classes.
 */
package com.pelvaro.radius.impl;

import com.pelvaro.radius.RadiusClient;
import com.pelvaro.radius.RadiusConfiguration;

/**
 * The public start of the library: creates configurations and the clients built from them.
 */
public final class RadiusClientFactory {

    /**
     * @return a new configuration with the default values
     */
    public static RadiusConfiguration createConfiguration() {
        return new ConfigurationImpl();
    }

    /**
     * Creates a client from a copy of the given configuration, whose servers must have been set.
     *
     * @param configuration a configuration made by createConfiguration
     * @return the client
     */
    public static RadiusClient createClient(RadiusConfiguration configuration) {
        return new ClientImpl(configuration);
    }
}
