package cn.telvebex.gamebilling.model;

import cn.telvebex.sdk.xml.XmlRegistry;
import cn.telvebex.sdk.xml.XmlResource;

/**
 * Stand-in for the carrier billing SDK, which can't be had: one thing the game sells,
 * &lt;charge_point code name price/&gt; in the ConsumeCodeInfo.xml asset.
 */
public class ChargePoint extends XmlResource {

    public static XmlRegistry.Mapping getMapping() {
        return new XmlRegistry.Mapping("charge_point", ChargePoint.class);
    }

    public String getCode() {
        return get("code");
    }
}
