package cn.telvebex.gamebilling.consume;

import cn.telvebex.gamebilling.model.ChargePoint;
import cn.telvebex.sdk.xml.XmlRegistry;
import cn.telvebex.sdk.xml.XmlResource;

import java.util.List;

/**
 * Stand-in for the carrier billing SDK, which can't be had: the ConsumeCodeInfo.xml asset,
 * &lt;consume_code_info&gt; holding the game's charge points.
 */
public class ConsumeCodeInfo extends XmlResource {

    public static XmlRegistry.Mapping getMapping() {
        return new XmlRegistry.Mapping("consume_code_info", ConsumeCodeInfo.class);
    }

    public List getChargePoints() {
        return getChildren(ChargePoint.class);
    }
}
