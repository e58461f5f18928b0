/*
 * Turns a services reply in XML into a ServiceConfig for one service, keeping the settings of the
 * country whose mcc matches and the prices whose operators match the mnc. parse checks the
 * response version and status element, then hands each service element to parseServices, which
 * walks countries, prices, message profiles and operators with nested pull loops over one shared
 * parser field. Match flags, disabled state and collected prices live in fields, so the nested
 * loops and parse's final checks see the same state. After the walk, parse turns a disabled
 * country, an unmatched country or an unmatched network into errors and validates the result.
 */
package com.obbelia.android;

import android.content.Context;
import android.text.TextUtils;

import com.obbelia.android.lib.model.ServiceConfig;
import com.obbelia.android.lib.model.ServiceSettings;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parser of response from Services API.
 * 
 */
public final class ServicesApiParser
{
    /**
     * Shared by every helper below, so checkStatus, parseServices, skipElement and
     * parseMessageProfile only work while parse has a parser set up.
     */
    private XmlPullParser parser;
    private Context context;

    private ServiceConfig service;
    /**
     * Device codes, compared as numbers with the mcc and mnc code attributes in the XML.
     */
    private int mcc;
    private int mnc;
    
    /**
     * Set once any mcc code of a country equals mcc; parse does not reset it, unlike disabled and
     * disabledReason, so only the constructor starts it at false.
     */
    private boolean countryMatched = false;
    /**
     * Ends true when the matched country has at least one price matched to mnc, through an
     * operator's mnc code or an all_operators message profile; parse reports code 7 when it ends
     * false.
     */
    private boolean networkMatched = false;
    /**
     * Read from the country element and kept only for the matched country, since every
     * non-matching country resets it together with disabledReason.
     */
    private boolean disabled;
    private String disabledReason;
    
    /**
     * Optional product filter: when non-empty, only prices whose sku attribute equals it, ignoring
     * case, are added.
     */
    private String sku;

    /** List of supported response versions for service APIs. */
	private static final String[] supportedVersions = { "7.0", "8.0"};

    /**
     * The config is created here and filled in by parse; serviceId is later compared with the id
     * attribute of each service element.
     */
    public ServicesApiParser(Context context, String serviceId, String appId, int mcc, int mnc)
    {
        this.service = new ServiceConfig(serviceId, appId);
        this.context = context;
        this.mcc = mcc;
        this.mnc = mnc;
    }

    public final void setSku(String sku)
    {
        // Must be set before parse for the filter to take effect.
        this.sku = sku;
    }

    /**
     * Parses XML stream for service settings.
     * 
     * @param stream where the XML document is read from.
     * @return service configuration parsed from XML, or null if parsing failed
     * @throws IOException if there was a problem reading from the stream
     */
    public final ServiceConfig parse(InputStream stream) throws IOException
    {
        try
        {
            parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(stream, null);
            int eventType = parser.getEventType();

            // Cleared at the start of each parse so that only a matched country can leave them
            // set.
            disabled = false;
            disabledReason = null;

            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                boolean versionValid = false;
                if (parser.getEventType() == XmlPullParser.START_TAG)
                {
                    if (parser.getName().equalsIgnoreCase("services_api_response"))
                    {
                        String version = parser.getAttributeValue(null, "version");
						// The version attribute must equal one of the supported versions, ignoring
						// case, and a missing attribute never matches; for example version 9.0
						// raises code -6 listing the supported versions.
						for (String supportedVersion : supportedVersions) {
							if (supportedVersion.equalsIgnoreCase(version)) {
								versionValid = true;
								break;
							}
						}
                        if (!versionValid)
                        {
                            throw new PaymentException(true, -6,
                                    "big XML has version=" + version + ", supported=" + Arrays.toString(supportedVersions));
                        }

                        // Stops at the first end tag, the closing response tag when every child
                        // handler consumes its own end tag, or earlier once a service yields a
                        // matching country.
                        eventType = parser.getEventType();
                        while (eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG)
                        {
                            if (parser.getEventType() == XmlPullParser.START_TAG)
                            {
                                if (parser.getName().equalsIgnoreCase("status"))
                                {
                                    checkStatus();
                                }
                                else if (parser.getName().equalsIgnoreCase("service"))
                                {
                                    // parseServices returns on a matching country with the parser
                                    // still inside that service, so the rest of the document is
                                    // not read.
                                    parseServices();
                                    if (countryMatched)
                                    {
                                        break;
                                    }
                                }
                            }
                            eventType = parser.next();
                        }
                        if (countryMatched)
                        {
                            break; // Breaks while END_DOCUMENT != eventType
                        }
                    }
                }
                eventType = parser.next();
            }
            // The checks run in this order, so a matched but disabled country reports code -9 with
            // its disabled_reason text before the country and network checks are reached.
            if (disabled == true)
            {
                throw new PaymentException(true, -9, disabledReason, false);
            }
            if (countryMatched == false)
            {
                throw new PaymentException(true, 5, "No country with mcc=" + mcc + " found");
            }
            if (networkMatched == false)
            {
                throw new PaymentException(true, 7, "No network with mnc=" + mnc + " found");
            }
            // A SKU filter that left no prices is only logged; the config is still validated and
            // returned.
            if(!TextUtils.isEmpty(sku) && service.getPriceCount() == 0) {
                Logger.error("Product with SKU = " + sku + " isn't found.");
            }

            service.validate();

            return service;
        }
        catch (IOException e)
        {
            // Read errors from the stream propagate unchanged.
            throw e;
        }
        catch (XmlPullParserException e)
        {
            // Syntax errors from the pull parser become code -5 with the parser's message.
            throw new PaymentException(true, -5, "xppe: " + e.getMessage());
        }
        catch (Exception e)
        {
            // Any other exception that reaches this point is only logged, and the caller gets null
            // instead of a config.
            Logger.logException(e);
            return null;
        }
    }

    /**
     * Checks for the status, if not OK - then instance of PaymentException is thrown
     * 
     * @throws XmlPullParserException
     * @throws IOException
     */
    private void checkStatus() throws XmlPullParserException, IOException
    {
        String status = parser.getAttributeValue(null, "status");
        String code = parser.getAttributeValue(null, "code");
        int codeValue;
        try
        {
            // A missing or non-numeric code attribute gives code -5. Any code other than 0 is
            // raised as the error code itself with the status text as message; for example code 12
            // with status blocked raises code 12.
            codeValue = Integer.parseInt(code);
        }
        catch (Exception e)
        {
            throw new PaymentException(true, -5, "couldn't parse XML");
        }
        if (codeValue != 0)
        {
            throw new PaymentException(true, codeValue, status);
        }

        // With code 0 the parser moves to the first end tag, which is the status element's own
        // when it has no child elements.
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG)
        {
            eventType = parser.next();
        }
    }

    /**
     * Parses the information coming within services tag.
     * 
     * @throws XmlPullParserException
     * @throws IOException
     */
    private void parseServices() throws XmlPullParserException, IOException
    {
        int eventType;
        // here parser points to the start of "service" tag.

        String serviceId = parser.getAttributeValue(null, "id");
        // pending_text_disabled defaults to false, so pending text stays enabled unless the
        // attribute is true.
        service.setEnablePendingText(!Util.getBooleanAttribute(parser, "pending_text_disabled", false));

        // The id must equal the configured service id exactly, case included; a missing id also
        // fails with code -3.
        if (! service.getServiceId().equals(serviceId))
        {
            throw new PaymentException(true, -3, "Service ID does not match the one received from server. discarding.");
        }

        // Every nested loop in this method follows one pattern: it starts on its parent's start
        // tag, whose name matches none of its child branches, so the first pass only advances. It
        // stops at the first end tag, which is the parent's closing tag as long as each child
        // branch leaves the parser on that child's end tag.
        eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG)
        {
            if (parser.getEventType() == XmlPullParser.START_TAG)
            {
                if (parser.getName().equalsIgnoreCase("countries"))
                {
                    eventType = parser.getEventType();
                    while (eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG)
                    {
                        if (parser.getEventType() == XmlPullParser.START_TAG)
                        {
                            if (parser.getName().equalsIgnoreCase("country"))
                            {
                                // These service-level values are written for every country
                                // visited; since the country loop stops after the matched country,
                                // the matched country's values are the last written.
                                service.setVirtualCreditSales(Boolean.parseBoolean(parser.getAttributeValue(null, "virtual_credit_sales")));
                                service.setVat(parser.getAttributeValue(null, "vat"));
                                service.setTimeout(Util.getLongAttribute(parser, "timeout"));
                                // Only the exact lowercase text true disables the country, so TRUE
                                // or True leave it enabled, unlike the Boolean.parseBoolean reads
                                // elsewhere.
                                disabled = TextUtils.equals(parser.getAttributeValue(null, "disabled"), "true");

                                // Reset per country. Each price and operator below starts its own match
                                // and adds it back to this flag once read.
                                networkMatched = false;
                                eventType = parser.getEventType();
                                while (eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG)
                                {
                                    if (parser.getEventType() == XmlPullParser.START_TAG)
                                    {
                                        if (parser.getName().equalsIgnoreCase("prices"))
                                        {
                                            eventType = parser.getEventType();
                                            while (eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG)
                                            {
                                                if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equalsIgnoreCase("price"))
                                                {
                                                    ServiceSettings price = new ServiceSettings();
                                                    // For example, if the first price in a country
                                                    // matches and the second does not, the second starts
                                                    // from false, is not added, and then ORs back true
                                                    // from countryNetworkMatched.
                                                    boolean countryNetworkMatched = networkMatched;
                                                    networkMatched = false;
                                                    try
                                                    {
                                                        // Attributes are stored through these setters as
                                                        // written: amount into the product id, currency into
                                                        // the product name, code into the price, display
                                                        // into the currency, and sku into the confirm
                                                        // message, which is what the SKU filter below
                                                        // compares.
                                                        price.setProductId(parser.getAttributeValue(null, "amount"));
                                                        price.setProductName(parser.getAttributeValue(null, "currency"));
                                                        price.setPrice(parser.getAttributeValue(null, "code"));
                                                        price.setCurrency(parser.getAttributeValue(null, "display"));
                                                        price.setConfirmMessage(parser.getAttributeValue(null, "sku"));
                                                        price.setTaxIncluded(Boolean.parseBoolean(parser.getAttributeValue(null, "vat_included")));
                                                    }
                                                    catch (Exception e)
                                                    {
                                                        // Any exception from these reads or setters is
                                                        // reported as a malformed price with code -5.
                                                        throw new PaymentException(true, -5, "Malformed price tag in XML");
                                                    }
                                                    eventType = parser.getEventType();
                                                    while (eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG)
                                                    {
                                                        if (parser.getEventType() == XmlPullParser.START_TAG
                                                                && parser.getName().equalsIgnoreCase("message_profile"))
                                                        {
                                                            try
                                                            {
                                                                // all_operators set to true matches this profile
                                                                // before any mnc code is read; the same value is
                                                                // kept in allOperators to seed each operator's own
                                                                // flag.
                                                                if (Boolean.parseBoolean(parser.getAttributeValue(null, "all_operators")))
                                                                {
                                                                    networkMatched = true;
                                                                }
                                                            }
                                                            catch (Exception e)
                                                            {
                                                            }
                                                            // keyword and shortcode are held here and become the
                                                            // price's title and description only if the profile
                                                            // ends up matched to the network.
                                                            String title = parser.getAttributeValue(null, "keyword");
                                                            String description = parser.getAttributeValue(null, "shortcode");
                                                            boolean allOperators = Boolean.parseBoolean(parser.getAttributeValue(null, "all_operators"));

                                                            eventType = parser.getEventType();
                                                            while (eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG)
                                                            {
                                                                if (parser.getEventType() == XmlPullParser.START_TAG)
                                                                {
                                                                    if (parser.getName().equalsIgnoreCase("operators"))
                                                                    {
                                                                        eventType = parser.getEventType();
                                                                        while (eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG)
                                                                        {
                                                                            if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equalsIgnoreCase("operator"))
                                                                            {
                                                                                String creditsName = null;
                                                                                String creditsAmount = null;
                                                                                String template = null;
                                                                                String creditsDescription = null;
                                                                                boolean priceRounding = true;
                                                                                boolean reverseButtons = false;
                                                                                String confirmationText = null;
                                                                                String confirmationHtml = null;
                                                                                String cmccServiceId = null;
                                                                                String cmccUrl = null;
                                                                                String cmccShortcode = null;
                                                                                // Each operator starts from allOperators, not from
                                                                                // earlier operators' results, which are saved here
                                                                                // and ORed back afterwards. For example, with mnc 2,
                                                                                // all_operators false and operators listing mnc 1
                                                                                // then mnc 2, the first operator ends false and is
                                                                                // ignored, while the second matches and its settings
                                                                                // are applied.
                                                                                boolean priceNetworkMatched = networkMatched;
                                                                                networkMatched = allOperators;

                                                                                String altPaymentMethod = parser.getAttributeValue(null, "alt_payment_method");
                                                                                String billingType = parser.getAttributeValue(null, "billing_type");
                                                                                // Billing type 2 for cmcc in any case, and 0 for any
                                                                                // other or missing billing_type.
                                                                                int isDcb = 0;
                                                                                if ("cmcc".equalsIgnoreCase(billingType))
                                                                                {
                                                                                    isDcb = 2;
                                                                                }

                                                                                eventType = parser.getEventType();
                                                                                while (eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG)
                                                                                {
                                                                                    if (parser.getEventType() == XmlPullParser.START_TAG)
                                                                                    {
                                                                                        if (parser.getName().equalsIgnoreCase("cmcc_config"))
                                                                                        {
                                                                                            cmccServiceId = parser.getAttributeValue(null, "cpid");
                                                                                            cmccUrl = parser.getAttributeValue(null, "url");
                                                                                            cmccShortcode = parser.getAttributeValue(null, "shortcode");
                                                                                            skipElement();
                                                                                        }
                                                                                        else if (parser.getName().equalsIgnoreCase("mnc_codes"))
                                                                                        {
                                                                                            eventType = parser.getEventType();
                                                                                            while (eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG)
                                                                                            {
                                                                                                if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equalsIgnoreCase("mnc"))
                                                                                                {
                                                                                                    try
                                                                                                    {
                                                                                                        // Compared as numbers, so a code of 01 matches mnc
                                                                                                        // 1; a missing or non-numeric code raises code -5.
                                                                                                        int mncInXml = Integer.valueOf(parser.getAttributeValue(null, "code"));
                                                                                                        if (mncInXml == mnc)
                                                                                                        {
                                                                                                            networkMatched = true;
                                                                                                        }
                                                                                                    }
                                                                                                    catch (Exception e)
                                                                                                    {
                                                                                                        throw new PaymentException(true, -5, "malformed mnc code");
                                                                                                    }
                                                                                                    skipElement();
                                                                                                }
                                                                                                eventType = parser.next();
                                                                                            }
                                                                                        }
                                                                                        else if (parser.getName().equalsIgnoreCase("credits"))
                                                                                        {
                                                                                            creditsName = parser.getAttributeValue(null, "name");
                                                                                            creditsAmount = parser.getAttributeValue(null, "amount");
                                                                                            template = parser.getAttributeValue(null, "display");
                                                                                            creditsDescription = parser.getAttributeValue(null, "description");
                                                                                            // multiplier defaults to true, so price rounding
                                                                                            // stays on when the attribute is missing.
                                                                                            priceRounding = Util.getBooleanAttribute(parser, "multiplier", true);
                                                                                            skipElement();
                                                                                        }
                                                                                        else if (parser.getName().equalsIgnoreCase("confirmation_text"))
                                                                                        {
                                                                                            // Both confirmation elements read reverse_buttons,
                                                                                            // so the later of the two decides it; nextText
                                                                                            // leaves the parser on the element's end tag, and
                                                                                            // the loop's next call moves past it.
                                                                                            reverseButtons = Util.getBooleanAttribute(parser, "reverse_buttons", false);
                                                                                            confirmationText = parser.nextText();
                                                                                        }
                                                                                        else if (parser.getName().equalsIgnoreCase("confirmation_html"))
                                                                                        {
                                                                                            reverseButtons = Util.getBooleanAttribute(parser, "reverse_buttons", false);
                                                                                            confirmationHtml = parser.nextText();
                                                                                        }
                                                                                        else if (parser.getName().equalsIgnoreCase("opt_in_profile"))
                                                                                        {
                                                                                            // The opt-in profile is written into the price at
                                                                                            // once, whether or not this operator turns out to
                                                                                            // match.
                                                                                            parseMessageProfile(price);
                                                                                        }
                                                                                    }
                                                                                    eventType = parser.next();
                                                                                }
                                                                                // Only a matching operator writes its collected
                                                                                // values; when several match, for instance under
                                                                                // all_operators, the last one's values remain in the
                                                                                // service and the price.
                                                                                if (networkMatched)
                                                                                {
                                                                                    service.setConfirmationText(confirmationText);
                                                                                    service.setConfirmationHtml(confirmationHtml);
                                                                                    service.setBillingType(isDcb);
                                                                                    service.setAlternativeFlow(altPaymentMethod);
                                                                                    price.setSubtitle(creditsName);
                                                                                    price.setRawPrice(creditsAmount);
                                                                                    price.setTemplate(template);
                                                                                    price.setPriceRounding(priceRounding);
                                                                                    price.setShortCode(creditsDescription);
                                                                                    try
                                                                                    {
                                                                                        if (reverseButtons)
                                                                                        {
                                                                                            ((ObbeliaActivity) context).enableReverseButtonOrder();
                                                                                        }
                                                                                    }
                                                                                    catch (Exception e)
                                                                                    { // context is not always a ObbeliaActivity.
                                                                                    }

                                                                                    service.setCmccServiceId(cmccServiceId);
                                                                                    service.setCmccUrl(cmccUrl);
                                                                                    service.setCmccShortcode(cmccShortcode);
                                                                                }
                                                                                networkMatched |= priceNetworkMatched;
                                                                            }
                                                                            eventType = parser.next();
                                                                        }
                                                                    }
                                                                    else if (parser.getName().equalsIgnoreCase("confirmation_profile"))
                                                                    {
                                                                        // failed_pattern and confirmation_pattern are stored
                                                                        // as the price's channel and category.
                                                                        price.setChannel(parser.getAttributeValue(null, "failed_pattern"));
                                                                        price.setCategory(parser.getAttributeValue(null, "confirmation_pattern"));
                                                                        skipElement();
                                                                    }
                                                                    else if (parser.getName().equalsIgnoreCase("opt_in_profile"))
                                                                    {
                                                                        parseMessageProfile(price);
                                                                    }
                                                                }
                                                                eventType = parser.next();
                                                            }
                                                            // The flag here is true when all_operators was set
                                                            // or any operator of this profile matched.
                                                            if (networkMatched)
                                                            {
                                                                price.setTitle(title);
                                                                price.setDescription(description);
                                                            }
                                                        }
                                                        eventType = parser.next();
                                                    }
                                                    // A matching price is added only when no SKU filter
                                                    // is set or its sku attribute equals the filter
                                                    // ignoring case; a price that fails either test is
                                                    // not added, even though its opt-in settings were
                                                    // already filled in.
                                                    if (networkMatched)
                                                    {
                                                        if(TextUtils.isEmpty(sku)
                                                                || sku.equalsIgnoreCase(price.getConfirmMessage())) {
                                                            service.addPrice(price);
                                                        }
                                                    }
                                                    networkMatched |= countryNetworkMatched;
                                                }
                                                eventType = parser.next();
                                            }
                                        }
                                        else if (parser.getName().equalsIgnoreCase("mcc_codes"))
                                        {
                                            eventType = parser.getEventType();
                                            while (eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG)
                                            {
                                                if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equalsIgnoreCase("mcc"))
                                                {
                                                    try
                                                    {
                                                        // Compared as numbers, e.g. code 310 matches mcc
                                                        // 310, and a missing or non-numeric code raises code
                                                        // -5. Because mcc_codes may come after the prices,
                                                        // prices are collected before it is known whether
                                                        // the country matches.
                                                        int mccInXml = Integer.valueOf(parser.getAttributeValue(null, "code"));
                                                        if (mccInXml == mcc)
                                                        {
                                                            countryMatched = true;
                                                        }
                                                    }
                                                    catch (Exception e)
                                                    {
                                                        throw new PaymentException(true, -5, "malformed mcc code");
                                                    }
                                                    skipElement();
                                                }
                                                eventType = parser.next();
                                            }
                                        }
                                        else if (parser.getName().equalsIgnoreCase("info_text"))
                                        {
                                            // These text blocks begin with next so the loop starts
                                            // inside the element; local and english children are
                                            // read with nextText, and the loop stops at the
                                            // block's own end tag.
                                            eventType = parser.next();
                                            while (eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG)
                                            {
                                                if (parser.getEventType() == XmlPullParser.START_TAG)
                                                {
                                                    if (parser.getName().equalsIgnoreCase("local"))
                                                    {
                                                        service.setLocalInfo(parser.nextText());
                                                    }
                                                    else if (parser.getName().equalsIgnoreCase("english"))
                                                    {
                                                        service.setEnglishInfo(parser.nextText());
                                                    }
                                                }
                                                eventType = parser.next();
                                            }
                                        }
                                        else if (parser.getName().equalsIgnoreCase("legal_text"))
                                        {
                                            eventType = parser.next();
                                            while (eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG)
                                            {
                                                if (parser.getEventType() == XmlPullParser.START_TAG)
                                                {
                                                    if (parser.getName().equalsIgnoreCase("local"))
                                                    {
                                                        service.setLocalLegal(parser.nextText());
                                                    }
                                                    else if (parser.getName().equalsIgnoreCase("english"))
                                                    {
                                                        service.setEnglishLegal(parser.nextText());
                                                    }
                                                }
                                                eventType = parser.next();
                                            }
                                        }
                                        else if (parser.getName().equalsIgnoreCase("pending_text"))
                                        {
                                            eventType = parser.next();
                                            while (eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG)
                                            {
                                                if (parser.getEventType() == XmlPullParser.START_TAG)
                                                {
                                                    if (parser.getName().equalsIgnoreCase("local"))
                                                    {
                                                        service.setLocalPending(parser.nextText());
                                                    }
                                                    else if (parser.getName().equalsIgnoreCase("english"))
                                                    {
                                                        service.setEnglishPending(parser.nextText());
                                                    }
                                                }
                                                eventType = parser.next();
                                            }
                                        }
                                        else if (parser.getName().equalsIgnoreCase("footer_text"))
                                        {
                                            // nextText reads the footer's text and leaves the
                                            // parser on its end tag, so the country loop goes on
                                            // with the next sibling.
                                            service.setFooter(parser.nextText());
                                        }
                                        else if (parser.getName().equalsIgnoreCase("support"))
                                        {
                                            service.setSupportEmail(parser.getAttributeValue(null, "email"));
                                            service.setSupportPhone(parser.getAttributeValue(null, "phone"));
                                            service.setSupportWebsite(parser.getAttributeValue(null, "website"));
                                            skipElement();
                                        }
                                        else if (parser.getName().equalsIgnoreCase("disabled_reason"))
                                        {
                                            // Kept only if this country turns out to be the match,
                                            // where parse uses it as the message of the -9 error.
                                            disabledReason = parser.nextText();
                                        }
                                    }
                                    eventType = parser.next();
                                }
                                // The country loop has reached the country's closing tag, so every
                                // mcc code has been seen and the match is final.
                                if (countryMatched)
                                {
                                    break; // Breaks the loop over countries
                                }
                                // A non-matching country's prices and disabled state are discarded
                                // so the next country starts without them; the other service
                                // settings it wrote are not reset here.
                                service.clearPrices();
                                disabled = false;
                                disabledReason = null;
                            }
                        }
                        eventType = parser.next();
                    }
                    if (countryMatched == true)
                    {
                        // The parser stays inside the matched service; parse sees countryMatched
                        // and stops reading the document.
                        return;
                    }
                }
            }
            eventType = parser.next();
        }
    }

    /**
     * Moves the parser to the end tag of the current element.
     * 
     * @throws XmlPullParserException
     * @throws IOException
     */
    private void skipElement() throws XmlPullParserException, IOException
    {
        // Stops at the first end tag after the current position, so from a start tag it reaches
        // that element's own end tag only when the element has no child elements; callers use it
        // on elements whose content is ignored.
        int eventType = parser.next();
        while (eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG)
        {
            eventType = parser.next();
        }
    }

    /**
     * Parses the opt-in profile tag attributes into the given settings.
     * 
     * @param serviceSettings
     * @throws XmlPullParserException
     * @throws IOException
     */
    private void parseMessageProfile(ServiceSettings serviceSettings) throws XmlPullParserException, IOException
    {
        // Copies shortcode into the label, keyword into the image URL, mt_pattern into the expiry
        // date, optional into the pending flag (true in any case) and mo_pattern into the token,
        // then skips to the profile's end tag.
        serviceSettings.setLabel(parser.getAttributeValue(null, "shortcode"));
        serviceSettings.setImageUrl(parser.getAttributeValue(null, "keyword"));
        serviceSettings.setExpiryDate(parser.getAttributeValue(null, "mt_pattern"));

        serviceSettings.setPending(Boolean.parseBoolean(parser.getAttributeValue(null, "optional")));
        serviceSettings.setToken(parser.getAttributeValue(null, "mo_pattern"));

        skipElement();
    }
}
