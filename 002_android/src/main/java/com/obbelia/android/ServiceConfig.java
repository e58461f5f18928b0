/*
 * Reads service.properties from the classpath under the current resource path and turns it into a
 * config holding the service id and app secret. It returns null when the file is missing, cannot
 * be read, or lacks either key.
 */
package com.obbelia.android;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ServiceConfig {
    public String serviceId;
    public String appSecret;

    private ServiceConfig() {
    }

    public static ServiceConfig loadServiceConfig() {
        Logger.debug(ResourceManager.getResourcePath() + "values/service.properties");
        // The path follows ResourceManager's resource path, so a path set from preferences must be
        // in place before this call; the bundle and translation zips are never consulted.
        InputStream in = ServiceConfig.class.getResourceAsStream(
            ResourceManager.getResourcePath() + "values/service.properties");

        if (in == null) {
            Logger.error("Could not find/read service.properties file");
            return null;
        }

        ServiceConfig result = null;
        Properties defaultProps = new Properties();

        try {
            defaultProps.load(in);

            // Both keys are required; if either is absent, the result stays null.
            if (defaultProps.containsKey("service-id") && defaultProps.containsKey("app-secret")) {
                result = new ServiceConfig();
                result.appSecret = defaultProps.getProperty("app-secret");
                result.serviceId = defaultProps.getProperty("service-id");
            }

        } catch (IOException e) {
            Logger.logException(e);
        } finally {
            // The stream is closed here whether or not loading succeeded.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Logger.logException(e);
                }
            }
        }

        return result;
    }
}
