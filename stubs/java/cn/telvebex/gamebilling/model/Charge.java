package cn.telvebex.gamebilling.model;

import cn.telvebex.sdk.xml.XmlRegistry;
import cn.telvebex.sdk.xml.XmlResource;

/**
 * Stand-in for the carrier billing SDK, which can't be had: the game's charge file (the
 * Charge.xml asset), &lt;charge app_id channel_id sdk_version sms_number sms_prefix/&gt;.
 */
public class Charge extends XmlResource {

    public static XmlRegistry.Mapping getMapping() {
        return new XmlRegistry.Mapping("charge", Charge.class);
    }

    public String getAppId() {
        return get("app_id");
    }

    public String getChannelId() {
        return get("channel_id");
    }

    public String getSdkVersion() {
        return get("sdk_version");
    }

    /** The number the billing SMS goes to. */
    public String getSmsNumber() {
        return get("sms_number");
    }

    /** The first word of the billing SMS. */
    public String getSmsPrefix() {
        return get("sms_prefix");
    }
}
