/*
 * Reads a service configuration XML with a pull parser and fills one ServiceConfig for a given
 * service id and the mcc and mnc values. Each parse method is entered on its element's START_TAG
 * and loops until an END_TAG, handing child elements to the next level: services_api_response,
 * service, countries, country, then prices, price, message_profile, operators and operator. The
 * flags countryFound, operatorFound and disabled are shared across the levels: mcc_codes sets
 * countryFound, and mnc_codes or all_operators sets operatorFound. parse then turns the flags into
 * PaymentException codes or returns the filled ServiceConfig.
 */
package com.obbelia.android;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import com.obbelia.android.lib.model.ServiceConfig;
import com.obbelia.android.lib.model.ServiceSettings;

public class ServiceXmlParser
{
	private ServiceConfig service;
	private XmlPullParser parser;
	private int mcc;
	private int mnc;
	/**
	 * Set by parseMncCodes or parseMessageProfile and reset at the start of each country; prices
	 * and operator settings are kept only while it is true.
	 */
	private boolean operatorFound = false;
	/**
	 * Set once any mcc of a country equals mcc; it is never reset, and every level returns early
	 * once it is set.
	 */
	private boolean countryFound = false;
	private boolean disabled;
	private String disabledReason;
	private String skuFilter;
	private Context context;

	/**
	 * The version attribute of services_api_response must equal one of these, ignoring case.
	 */
	private static final String[] SUPPORTED_VERSIONS = new String[] { "7.0", "8.0" };

	public ServiceXmlParser(Context context, String serviceId, String appId, int mccCode, int mncCode)
	{
		// Each parser instance builds one ServiceConfig, and the mcc and mnc to match are fixed
		// here.
		service = new ServiceConfig(serviceId, appId);
		this.context = context;
		mcc = mccCode;
		mnc = mncCode;
	}

	public void setSkuFilter(String sku)
	{
		// A null or empty SKU keeps every price of the matched operator.
		skuFilter = sku;
	}

	public ServiceConfig parse(InputStream xml) throws IOException, PaymentException
	{
		try
		{
			parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(xml, null);

			parseResponse();

			// The checks run in this order, so a matching country flagged disabled reports -9
			// before the country and operator checks; no matching country gives 5, and a country
			// without a matching operator gives 7.
			if (disabled)
			{
				throw new PaymentException(true, -9, disabledReason, false);
			}
			if (!countryFound)
			{
				throw new PaymentException(true, 5, "No country with mcc="
						+ mcc + " found");
			}
			if (!operatorFound)
			{
				throw new PaymentException(true, 7, "No network with mnc="
						+ mnc + " found");
			}
			// An SKU filter that matched no price is only logged; the config is still validated
			// and returned.
			if (!TextUtils.isEmpty(skuFilter))
			{
				if (service.getPriceCount() == 0)
				{
					Logger.debug("Product with SKU = " + skuFilter + " isn't found.");
				}
			}

			service.validate();
			return service;
		}
		catch (XmlPullParserException e)
		{
			Logger.errorWithThrowable("Offline XML parse fail", e);
			throw new PaymentException(true, -5, "xppe: " + e.getMessage());
		}
		catch (IOException e)
		{
			// IO failures are logged unless a disabled country was reached, then rethrown
			// unchanged.
			if (!disabled)
			{
				Logger.errorWithThrowable("Offline XML parse fail" , e);
			}
			throw e;
		}
		catch (Exception e)
		{
			// Any other exception is only logged, and parse returns null.
			Logger.logException(e);
		}
		return null;
	}

	private void parseResponse() throws IOException, XmlPullParserException
	{
		disabled = false;
		disabledReason = null;

		// LOOP through all the tags
		for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser
				.next())
		{
			// Only services_api_response elements are handled; the scan stops after the first one
			// whose service matched a country, otherwise it reads on to the end of the document.
			if (parser.getEventType() == XmlPullParser.START_TAG
					&& parser.getName().equalsIgnoreCase("services_api_response"))
			{
				parseServices();
				if (countryFound)
				{
					// got all we needed, skip the rest.
					return;
				}
			}
		}
	}

	private void parseServices() throws IOException,
			XmlPullParserException
	{
		String version = parser.getAttributeValue(null, "version");
		boolean versionOk = false;
		for (String v : SUPPORTED_VERSIONS)
		{
			if (v.equalsIgnoreCase(version))
			{
				versionOk = true;
				break;
			}
		}

		// A missing or unlisted version, such as 6.0, fails with code -6 before any child is read.
		if (!versionOk)
		{
			throw new PaymentException(true, -6,
					"big XML has version=" + version + ", supported=" + Arrays.toString(SUPPORTED_VERSIONS));
		}

		// Starts on the element's own START_TAG and stops at the first END_TAG, so each child must
		// be consumed to its end by its handler; the same pattern drives the loops of every level
		// below.
		for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT
				&& eventType != XmlPullParser.END_TAG; eventType = parser.next())
		{
			if (parser.getEventType() == XmlPullParser.START_TAG)
			{
				if (parser.getName().equalsIgnoreCase("status"))
				{
					parseStatus();
				}
				else if (parser.getName().equalsIgnoreCase("service"))
				{
					parseService();
					if (countryFound)
					{
						// got all we needed, skip the rest.
						return;
					}
				}
			}
		}
	}

	private void parseStatus() throws IOException, XmlPullParserException
	{
		String message = parser.getAttributeValue(null, "status");
		String code = parser.getAttributeValue(null, "code");
		int codeNr;

		try
		{
			// A missing or non-numeric code fails with -5; code 0 means success, and any other
			// value is thrown with the status text as the message.
			codeNr = Integer.parseInt(code);
		}
		catch (Exception e)
		{
			throw new PaymentException(true, -5, "couldn't parse XML");
		}

		if (codeNr != 0)
		{
			throw new PaymentException(true, codeNr, message);
		}

		// This empty loop advances to the status element's END_TAG, leaving the parser there for
		// the caller's next().
		for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT
				&& eventType != XmlPullParser.END_TAG; eventType = parser.next())
		{

		}
	}

	private void parseService() throws IOException, XmlPullParserException
	{
		String id = parser.getAttributeValue(null, "id");

		// make pending_text_disabled = opposite of pending_text_enabled true values
		service.setEnablePendingText(!Util.getBooleanAttribute(parser, "pending_text_disabled", false));

		// The element's id must equal the requested service id, else the parse fails with -3; a
		// missing id also fails here.
		if (!service.getServiceId().equals(id))
		{
			throw new PaymentException(true, -3,
					"Service ID does not match the one received from server. discarding.");
		}

		for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT
				&& eventType != XmlPullParser.END_TAG; eventType = parser.next())
		{
			if (parser.getEventType() == XmlPullParser.START_TAG)
			{
				if (parser.getName().equalsIgnoreCase("countries"))
				{
					parseCountries();
					if (countryFound)
					{
						// got all we needed, skip the rest.
						return;
					}
				}
			}
		}
	}

	private void parseCountries() throws IOException,
			XmlPullParserException
	{
		for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT
				&& eventType != XmlPullParser.END_TAG; eventType = parser.next())
		{
			if (parser.getEventType() == XmlPullParser.START_TAG)
			{
				if (parser.getName().equalsIgnoreCase("country"))
				{
					parseCountry();
					// got all we needed, skip the rest.
					if (countryFound)
					{
						return;
					}
					// A country whose mcc didn't match leaves its prices, disabled flag and reason
					// behind, so they are cleared before the next country.
					service.clearPrices();
					disabled = false;
					disabledReason = null;
				}
			}
		}
	}

	private void parseCountry() throws IOException, XmlPullParserException
	{
		// Attributes are read before the children; a missing virtual_credit_sales reads as false.
		service.setVirtualCreditSales(Boolean.parseBoolean(parser.getAttributeValue(null,
				"virtual_credit_sales")));
		service.setVat(parser.getAttributeValue(null, "vat"));
			
		service.setTimeout(Util.getLongAttribute(parser, "timeout"));
		
		String disabledString = parser.getAttributeValue(null, "disabled");

		// Only the exact string true disables the country.
		disabled = TextUtils.equals(disabledString, "true");

		// Each country starts without an operator match; its prices are gathered whatever its mcc
		// and are dropped by parseCountries if the country didn't match.
		operatorFound = false;

		// we unpack all the data, but parse only stuff what we are interested about
		int eventType = parser.getEventType();
		// Cleared so that a country without footer_text doesn't keep the previous country's
		// footer.
		service.setFooter(null);

		while (eventType != XmlPullParser.END_DOCUMENT
				&& eventType != XmlPullParser.END_TAG)
		{
			if (parser.getEventType() == XmlPullParser.START_TAG)
			{
				if (parser.getName().equalsIgnoreCase("prices"))
				{
					parsePrices();
				}
				else if (parser.getName().equalsIgnoreCase("mcc_codes"))
				{
					parseMccCodes();
				}
				else if (parser.getName().equalsIgnoreCase("info_text"))
				{
					parseInfoText();
				}
				else if (parser.getName().equalsIgnoreCase("legal_text"))
				{
					parseLegalText();

				}
				else if (parser.getName().equalsIgnoreCase("pending_text"))
				{
					parsePendingText();

				}
				else if (parser.getName().equalsIgnoreCase("footer_text"))
				{
					// nextText leaves the parser on the child's END_TAG, so the next() below steps
					// past it rather than ending this loop.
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
					disabledReason = parser.nextText();
				}
			}
			eventType = parser.next();
		}
		if (operatorFound && countryFound)
		{
			return;
		}
	}

	private void parseMccCodes() throws IOException, XmlPullParserException
	{

		// LOOP through all the tags
		for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT
				&& eventType != XmlPullParser.END_TAG; eventType = parser.next())
		{
			if (parser.getEventType() == XmlPullParser.START_TAG
					&& parser.getName().equalsIgnoreCase("mcc"))
			{
				try
				{
					Integer mccCode = Integer.valueOf(parser
							.getAttributeValue(null, "code"));
					// Every mcc child is checked, so a list of 310 and 311 matches mcc 311 as
					// well; a missing or non-numeric code fails with -5.
					if (mccCode.intValue() == mcc)
					{
						countryFound = true;
					}
				}
				catch (Exception e)
				{
					throw new PaymentException(true, -5, "malformed mcc code");
				}
				// Moves to the mcc element's END_TAG so the loop's next() continues with its
				// sibling.
				skipElement();
			}
		}
	}

	private void parseInfoText() throws IOException, XmlPullParserException
	{
		// Starts with next() rather than getEventType(); both reach the children, and the local
		// and english texts are read with nextText, which ends on each child's END_TAG.
		for (int eventType = parser.next(); eventType != XmlPullParser.END_DOCUMENT
				&& eventType != XmlPullParser.END_TAG; eventType = parser.next())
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
		}
	}

	private void parseLegalText() throws IOException, XmlPullParserException
	{
		for (int eventType = parser.next(); eventType != XmlPullParser.END_DOCUMENT
				&& eventType != XmlPullParser.END_TAG; eventType = parser.next())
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
		}
	}

	private void parsePendingText() throws IOException,
			XmlPullParserException
	{
		for (int eventType = parser.next(); eventType != XmlPullParser.END_DOCUMENT
				&& eventType != XmlPullParser.END_TAG; eventType = parser.next())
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
		}
	}

	private void parsePrices() throws IOException, XmlPullParserException
	{
		for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT
				&& eventType != XmlPullParser.END_TAG; eventType = parser.next())
		{
			if (parser.getEventType() == XmlPullParser.START_TAG
					&& parser.getName().equalsIgnoreCase("price"))
			{
				parsePrice();
			}
		}
	}

	private void parsePrice() throws IOException, XmlPullParserException
	{
		ServiceSettings price = new ServiceSettings();

		try
		{
			price.setProductId(parser.getAttributeValue(null, "amount"));
			price.setProductName(parser.getAttributeValue(null, "currency"));
			price.setPrice(parser.getAttributeValue(null, "code"));
			price.setCurrency(parser.getAttributeValue(null, "display"));
			price.setConfirmMessage(parser.getAttributeValue(null, "sku"));

			price.setTaxIncluded(Boolean.parseBoolean(parser.getAttributeValue(null,
					"vat_included")));
		}
		catch (Exception e)
		{
			throw new PaymentException(true, -5, "Malformed price tag in XML");
		}

		for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT
				&& eventType != XmlPullParser.END_TAG; eventType = parser.next())
		{
			if (parser.getEventType() == XmlPullParser.START_TAG
					&& parser.getName().equalsIgnoreCase("message_profile"))
			{
				parseMessageProfile(price);
			}
		}

		// A price is added only once operatorFound is true, which its own message_profile may have
		// just set, and then only if no SKU filter is set or the filter equals, ignoring case, the
		// sku attribute stored through setConfirmMessage.
		if (operatorFound)
		{
			if (TextUtils.isEmpty(skuFilter))
			{
				service.addPrice(price);
			}
			else if (skuFilter.equalsIgnoreCase(price.getConfirmMessage()))
			{
				service.addPrice(price);
			}
		}
	}

	private void parseMessageProfile(ServiceSettings price) throws IOException,
			XmlPullParserException
	{

		// if the all_operators attribute is missing or invalid, treaded like it was false

		try
		{
			// An all_operators value of true, ignoring case, marks the operator as found for all
			// later prices of this country; parseBoolean treats a missing or any other value as
			// false.
			Boolean allOperators = Boolean.parseBoolean(parser
					.getAttributeValue(null, "all_operators"));
			if (allOperators.booleanValue())
			{
				operatorFound = true;
			}
		}
		catch (Exception ignored)
		{
		}

		String shortcode = null;
		String keyword = null;

		// Read now because the parser moves on; they are applied after the children only if an
		// operator has matched by then.
		keyword = parser.getAttributeValue(null, "keyword");
		shortcode = parser.getAttributeValue(null, "shortcode");

		for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT
				&& eventType != XmlPullParser.END_TAG; eventType = parser.next())
		{
			if (parser.getEventType() == XmlPullParser.START_TAG)
			{
				if (parser.getName().equalsIgnoreCase("operators"))
				{
					parseOperators(price);
				}
				else if (parser.getName().equalsIgnoreCase("confirmation_profile"))
				{
					price.setChannel(parser.getAttributeValue(null, "failed_pattern"));
					price.setCategory(parser.getAttributeValue(null, "confirmation_pattern"));
					skipElement();
				}
				else if (parser.getName().equalsIgnoreCase("opt_in_profile"))
				{
					parseOptInProfile(price);
				}
			}
		}

		if (operatorFound)
		{
			price.setTitle(keyword);
			price.setDescription(shortcode);
		}
	}

	private void parseOperators(ServiceSettings price) throws IOException,
			XmlPullParserException
	{
		for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT
				&& eventType != XmlPullParser.END_TAG; eventType = parser.next())
		{

			if (parser.getEventType() == XmlPullParser.START_TAG
					&& parser.getName().equalsIgnoreCase("operator"))
			{
				parseOperator(price);
			}
		}
	}

	private void parseOperator(ServiceSettings price) throws IOException,
			XmlPullParserException
	{
		String altPaymentMethod = parser.getAttributeValue(null,
				"alt_payment_method");
		String billingTypeStr = parser.getAttributeValue(null, "billing_type");
		// Missing or unknown billing types stay 0.
		int billingType = 0;
		// The names the live config's parser reads; ccb is card billing.
		if ("dcb".equalsIgnoreCase(billingTypeStr))
			billingType = 1;
		else if ("cmcc".equalsIgnoreCase(billingTypeStr))
			billingType = 2;
		else if ("web".equalsIgnoreCase(billingTypeStr))
			billingType = 3;
		else if ("ccb".equalsIgnoreCase(billingTypeStr))
			billingType = 4;

		String creditsCurrency = null;
		String creditsAmount = null;
		String creditsDisplay = null;
		String description = null;
		// These defaults apply when no credits element is present.
		boolean multiplier = true;
		String confirmationText = null;
		String confirmationHtml = null;
		boolean reverseButtons = false;

		// LOOP through all the tags
		for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT
				&& eventType != XmlPullParser.END_TAG; eventType = parser.next())
		{
			if (parser.getEventType() == XmlPullParser.START_TAG)
			{
				if (parser.getName().equalsIgnoreCase("mnc_codes"))
				{
					parseMncCodes();
				}
				else if (parser.getName().equalsIgnoreCase("credits"))
				{

					creditsCurrency = parser.getAttributeValue(null, "name");
					creditsAmount = parser.getAttributeValue(null, "amount");
					creditsDisplay = parser.getAttributeValue(null, "display");
					description = parser.getAttributeValue(null, "description");
					multiplier = Util.getBooleanAttribute(parser, "multiplier", true);
					skipElement();

				}
				else if (parser.getName()
						.equalsIgnoreCase("confirmation_text"))
				{
					// When both confirmation elements appear, the later one's reverse_buttons
					// value wins.
					reverseButtons = Util.getBooleanAttribute(parser, "reverse_buttons", false);
					confirmationText = parser.nextText();
				}
				else if (parser.getName().equalsIgnoreCase(
						"confirmation_html"))
				{
					reverseButtons = Util.getBooleanAttribute(parser, "reverse_buttons", false);
					confirmationHtml = parser.nextText();
				}
				else if (parser.getName().equalsIgnoreCase("opt_in_profile"))
				{
					parseOptInProfile(price);
				}
			}
		}

		// Settings are written for every operator read while operatorFound is true, and the last
		// such operator's values remain.
		if (operatorFound)
		{
			service.setConfirmationText(confirmationText);
			service.setConfirmationHtml(confirmationHtml);
			service.setBillingType(billingType);
			service.setAlternativeFlow(altPaymentMethod);
			price.setSubtitle(creditsCurrency);
			price.setRawPrice(creditsAmount);
			price.setTemplate(creditsDisplay);
			price.setPriceRounding(multiplier);
			price.setShortCode(description);
			try
			{
				// Reverses the button order only when the context is a ObbeliaActivity. For any
				// other context the cast exception is ignored and the order stays as it is.
				if (reverseButtons)
				{
					((ObbeliaActivity) context).enableReverseButtonOrder();
				}
			}
			catch (Exception ignored)
			{
			}
		}

	}

	private void parseMncCodes() throws IOException, XmlPullParserException
	{
		// LOOP through all the tags
		for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT
				&& eventType != XmlPullParser.END_TAG; eventType = parser.next())
		{
			if (parser.getEventType() == XmlPullParser.START_TAG
					&& parser.getName().equalsIgnoreCase("mnc"))
			{
				try
				{
					Integer mncCode = Integer.valueOf(parser
							.getAttributeValue(null, "code"));
					// Same scheme as mcc_codes: any matching mnc child sets operatorFound, and a
					// missing or non-numeric code fails with -5.
					if (mncCode.intValue() == mnc)
					{
						operatorFound = true;
					}
				}
				catch (Exception e)
				{
					throw new PaymentException(true, -5, "malformed mnc code");
				}
				skipElement();
			}
		}
	}

	private void skipElement() throws IOException,
			XmlPullParserException
	{

		// From a START_TAG, advances to the next END_TAG, which is the element's own only when it
		// holds no child elements.
		int eventType = parser.next();
		while (eventType != XmlPullParser.END_DOCUMENT
				&& eventType != XmlPullParser.END_TAG)
		{
			eventType = parser.next();
		}
	}

	private void parseOptInProfile(ServiceSettings price) throws IOException,
			XmlPullParserException
	{
		// Copies the opt-in attributes to the price whether or not an operator matched, then moves
		// to the element's END_TAG.
		price.setLabel(parser.getAttributeValue(null, "shortcode"));
		price.setImageUrl(parser.getAttributeValue(null, "keyword"));
		price.setExpiryDate(parser.getAttributeValue(null, "mt_pattern"));
		price.setPending(Boolean.parseBoolean(parser.getAttributeValue(null, "optional")));
		price.setToken(parser.getAttributeValue(null, "mo_pattern"));
		skipElement();
	}
}
