// Stand-in for the payment server: builds its XML replies from the data file (services.xml).
package standin;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Map;

/**
 * Service config replies: the live one for one country and operator (mobile_inapp_response, read
 * by ResponseParser) and the offline one with every country and operator (services_api_response,
 * read by ServicesApiParser).
 */
final class Xml {
	static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";

	private Xml() {
	}

	/** Live config; code != 0 gives the status alone, as the parser reports it. */
	static String live(Node svc, Node country, Node op, String sku, int code, String message, String offersUrl) {
		StringBuilder b = new StringBuilder(HEAD).append("<mobile_inapp_response version=\"8.0\">\n");
		b.append(" <status").append(a("code", String.valueOf(code))).append(a("message", message)).append("/>\n");
		if (code == 0) {
			if (svc.attr("widget") != null) {
				b.append(" <widget").append(a("enabled", svc.attr("widget"))).append("/>\n");
			}
			b.append(" <service").append(a("id", svc.attr("id"))).append(a("name", svc.attr("name")))
					.append(a("pending_text_disabled", svc.attr("pending_text_disabled")))
					.append(a("translation", svc.attr("translation"))).append(">\n");
			b.append("  <country").append(attrs(country, "virtual_credit_sales", "virtual_credit_name", "vat", "timeout"))
					.append("/>\n");
			b.append("  <operator").append(a("billing_type", op.attr("billing_type", "sms")))
					.append(attrs(op, "skip_payment_dialog", "show_history", "alt_payment_method")).append(">");
			confirmationText(b, op);
			b.append(GameBilling.config(op));
			b.append("</operator>\n  <prices>\n");
			for (Node p : country.all("price")) {
				if (sku == null || sku.length() == 0 || sku.equalsIgnoreCase(p.attr("sku"))) {
					b.append("   <price").append(priceAttrs(p)).append(">\n    <message_profile")
							.append(attrs(p, "shortcode", "keyword")).append(">");
					confirmationProfile(b, p);
					b.append("</message_profile>\n    ");
					credits(b, p);
					optIn(b, p);
					b.append("\n   </price>\n");
				}
			}
			b.append("  </prices>\n");
			if (svc.attr("offers") != null) {
				b.append("  <offers").append(a("url", offersUrl)).append("><description>").append(esc(svc.attr("offers")))
						.append("</description></offers>\n");
			}
			if ("dcb".equals(op.attr("billing_type"))) {
				b.append(CarrierBilling.config());
			}
			if ("ccb".equals(op.attr("billing_type"))) {
				b.append(CardBilling.config());
			}
			texts(b, svc, country, "  ");
			b.append(" </service>\n");
		}
		return b.append("</mobile_inapp_response>\n").toString();
	}

	/** Offline config: the whole service; code != 0 gives the status alone. */
	static String offline(Node svc, int code, String message) {
		StringBuilder b = new StringBuilder(HEAD).append("<services_api_response version=\"8.0\">\n");
		b.append(" <status").append(a("code", String.valueOf(code))).append(a("status", message)).append("/>\n");
		if (code == 0) {
			b.append(" <service").append(a("id", svc.attr("id"))).append(a("name", svc.attr("name")))
					.append(a("pending_text_disabled", svc.attr("pending_text_disabled"))).append(">\n  <countries>\n");
			for (Node c : svc.all("country")) {
				b.append("   <country").append(attrs(c, "virtual_credit_sales", "vat", "timeout", "disabled")).append(">\n");
				b.append("    <mcc_codes>");
				for (Integer mcc : c.codes("mcc")) {
					b.append("<mcc code=\"").append(mcc).append("\"/>");
				}
				b.append("</mcc_codes>\n");
				if (c.childText("disabled_reason") != null) {
					b.append("    <disabled_reason>").append(esc(c.childText("disabled_reason"))).append("</disabled_reason>\n");
				}
				texts(b, svc, c, "    ");
				b.append("    <prices>\n");
				for (Node p : c.all("price")) {
					b.append("     <price").append(priceAttrs(p)).append(">\n      <message_profile")
							.append(attrs(p, "keyword", "shortcode")).append(">\n       <operators>\n");
					for (Node op : c.all("operator")) {
						// Operator-level values the offline parser reads: mnc codes, credits, texts.
						b.append("        <operator").append(a("billing_type", op.attr("billing_type", "sms")))
								.append(attrs(op, "alt_payment_method")).append("><mnc_codes>");
						for (Integer mnc : op.codes("mnc")) {
							b.append("<mnc code=\"").append(mnc).append("\"/>");
						}
						b.append("</mnc_codes>");
						credits(b, p);
						confirmationText(b, op);
						b.append("</operator>\n");
					}
					b.append("       </operators>\n       ");
					confirmationProfile(b, p);
					optIn(b, p);
					b.append("\n      </message_profile>\n     </price>\n");
				}
				b.append("    </prices>\n   </country>\n");
			}
			b.append("  </countries>\n </service>\n");
		}
		return b.append("</services_api_response>\n").toString();
	}

	/**
	 * Offers of one country (offers_response, read by OfferParser): the trigger whose http_request
	 * action notifies the server of a picked offer, and the apps; none gives an error text.
	 */
	static String offers(Node country) {
		StringBuilder b = new StringBuilder(HEAD).append("<offers_response>\n");
		if (country == null || country.all("offer").isEmpty()) {
			b.append(" <error>No offers in your country yet</error>\n");
		}
		b.append(" <offers>\n  <event type=\"offer\">\n   <action type=\"http_request\" name=\"notify\" method=\"GET\"")
				.append(" url=\"https://api.payments.example/api/offers/notify\" response=\"DCB_XML\">\n    <params>");
		for (String name : new String[] { "service_id", "user_id", "payment_code", "price_code", "product_name", "sig" }) {
			b.append("<param").append(a("name", name)).append("/>");
		}
		b.append("</params>\n   </action>\n  </event>\n  <apps>\n");
		for (Node o : country == null ? new ArrayList<Node>() : country.all("offer")) {
			b.append("   <app").append(attrs(o, "id", "price_code", "credits")).append(">");
			for (String child : new String[] { "title", "description", "category", "download_url" }) {
				b.append("<").append(child).append(">").append(esc(o.attr(child, ""))).append("</").append(child).append(">");
			}
			b.append("</app>\n");
		}
		return b.append("  </apps>\n </offers>\n</offers_response>\n").toString();
	}

	private static String priceAttrs(Node p) {
		return attrs(p, "amount", "currency", "code", "display", "sku", "vat_included");
	}

	private static void confirmationProfile(StringBuilder b, Node p) {
		if (p.attr("confirmation_pattern") != null || p.attr("failed_pattern") != null) {
			b.append("<confirmation_profile").append(attrs(p, "confirmation_pattern", "failed_pattern")).append("/>");
		}
	}

	private static void confirmationText(StringBuilder b, Node op) {
		if (op.attr("confirmation_text") != null) {
			b.append("<confirmation_text").append(attrs(op, "reverse_buttons")).append(">")
					.append(esc(op.attr("confirmation_text"))).append("</confirmation_text>");
		}
	}

	private static void credits(StringBuilder b, Node p) {
		if (p.attr("credits") != null) {
			b.append("<credits").append(a("amount", p.attr("credits"))).append(a("name", p.attr("credit_name")))
					.append(a("display", p.attr("credit_display"))).append(a("description", p.attr("credit_description")))
					.append(attrs(p, "multiplier")).append("/>");
		}
	}

	private static void optIn(StringBuilder b, Node p) {
		if (p.attr("optin_shortcode") != null) {
			b.append("<opt_in_profile").append(a("shortcode", p.attr("optin_shortcode")))
					.append(a("keyword", p.attr("optin_keyword"))).append(a("mt_pattern", p.attr("optin_mt_pattern")))
					.append(a("mo_pattern", p.attr("optin_mo_pattern"))).append(a("optional", p.attr("optin_optional")))
					.append("/>");
		}
	}

	/** Info, legal and pending texts (local from the country, english from the service), footer, support. */
	private static void texts(StringBuilder b, Node svc, Node country, String indent) {
		String[][] kinds = {{"info", "info_text"}, {"legal", "legal_text"}, {"pending", "pending_text"}};
		for (String[] k : kinds) {
			String local = country.childText(k[0]);
			String english = svc.childText(k[0]);
			if (local != null || english != null) {
				b.append(indent).append("<").append(k[1]).append(">");
				if (local != null) {
					b.append("<local>").append(esc(local)).append("</local>");
				}
				if (english != null) {
					b.append("<english>").append(esc(english)).append("</english>");
				}
				b.append("</").append(k[1]).append(">\n");
			}
		}
		if (svc.childText("footer") != null) {
			b.append(indent).append("<footer_text>").append(esc(svc.childText("footer"))).append("</footer_text>\n");
		}
		Node support = svc.first("support");
		if (support != null) {
			b.append(indent).append("<support").append(attrs(support, "email", "phone", "website")).append("/>\n");
		}
	}

	/** A strings file (resources of string name="..."), as the library's string loaders read it. */
	static String strings(Map<String, String> strings) {
		StringBuilder b = new StringBuilder(HEAD).append("<resources>\n");
		for (Map.Entry<String, String> s : strings.entrySet()) {
			b.append(" <string").append(a("name", s.getKey())).append(">").append(esc(s.getValue())).append("</string>\n");
		}
		return b.append("</resources>\n").toString();
	}

	/** The named attributes of a data element that are present, copied as they are. */
	static String attrs(Node n, String... keys) {
		StringBuilder b = new StringBuilder();
		for (String k : keys) {
			b.append(a(k, n.attr(k)));
		}
		return b.toString();
	}

	/** One attribute, or nothing when the value is null. */
	static String a(String key, String value) {
		return value == null ? "" : " " + key + "=\"" + esc(value) + "\"";
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** The library's signature: md5 of the parts joined with no separator, 32 lower-case hex digits. */
	static String md5(String... parts) {
		StringBuilder sb = new StringBuilder();
		for (String p : parts) {
			sb.append(p);
		}
		return md5(sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	static String md5(byte[] bytes) {
		try {
			byte[] hash = MessageDigest.getInstance("MD5").digest(bytes);
			return String.format("%032x", new BigInteger(1, hash));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
