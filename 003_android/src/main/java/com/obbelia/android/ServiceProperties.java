/*
 * Loads service-id and app-secret from a properties resource under ResourceLoader's path. It
 * returns null when the resource is missing, when either key is absent or when reading fails, and
 * it closes the stream once it has been opened.
 */
package com.obbelia.android;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ServiceProperties {

  public String serviceId;
  public String appSecret;

  private ServiceProperties(){}

  public static ServiceProperties loadServiceProperties() {
    final String propertiesFile = ResourceLoader.getResourcePath() + "values/service.properties";
    InputStream is = ServiceProperties.class.getResourceAsStream(propertiesFile);
    if (is == null) {
      return null;
    }

    ServiceProperties sp = null;

    try {
      Properties prop = new Properties();
      prop.load(is);
      // Both keys must be present; with only one, the result stays null.
      if (prop.containsKey("service-id") && prop.containsKey("app-secret")) {
        sp = new ServiceProperties();
        sp.appSecret = prop.getProperty("app-secret");
        sp.serviceId = prop.getProperty("service-id");
      }
    }
    catch (IOException e) {
      Logger.logException(e);
    }
    finally {
      if (is != null) {
        try {
          is.close();
        }
        catch (IOException e) {
          Logger.logException(e);
        }
      }
    }
    return sp;
  }

}
