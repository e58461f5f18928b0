// Stand-in for the payment server: the carrier-billing flow (operators with billing_type dcb), the
// actions it hands the library step by step and the SMS its operator exchanges with the phone.
package standin;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * GET https://api.payments.example/api/dcb/{step}?...&sig, sig = md5 of the "name=value" pairs in
 * name order, then the service's secret. Replies are read by PaymentResponseParser.
 * start (the config's action) opens the payment and asks for the phone number (ui_prompt), which
 * confirm sends; confirm's reply shows the payment form (ui_dialog), sends "PAY code" to the
 * operator's shortcode (mo) and waits for the operator's PIN SMS (mt event), whose text verify
 * sends back. verify, when the PIN is the one sent and the terms were accepted, answers the status
 * the server holds (paid only once a test marked it so); else the payment fails. cancel (the
 * library's cancel action) drops the payment.
 */
public final class CarrierBilling {
	static final String BASE = "https://api.payments.example/api/dcb/";

	/** A payment in the flow: its last step, the operator's shortcode, phone number and PIN. */
	private static final class Flow {
		String step, shortcode, msisdn, pin;
	}

	private final PaymentServer server;
	private final Map<String, Flow> flows = new HashMap<String, Flow>();
	private final Random random = new Random();

	CarrierBilling(PaymentServer server) {
		this.server = server;
	}

	/** The direct_carrier_billing element of a dcb operator's live config: the start request. */
	static String config() {
		return "  <direct_carrier_billing>"
				+ request("start", "service_id", "payment_code", "price_code", "product_name", "user_id", "sku")
				+ "</direct_carrier_billing>\n";
	}

	/** The last step the flow of this payment reached (start, confirm, mo, paid, failed, cancel), or null. */
	public String step(String code) {
		synchronized (server) {
			Flow f = flows.get(code);
			return f == null ? null : f.step;
		}
	}

	/** The SMS the operator sends the phone once it had "PAY code": the PIN; null before. */
	public String mt(String code) {
		synchronized (server) {
			Flow f = flows.get(code);
			return f == null || f.pin == null ? null : "Your PIN is " + f.pin;
		}
	}

	/** The phone's SMS "PAY code" to the payment's shortcode: the operator sends a PIN. */
	Payment mo(String shortcode, String text) {
		String[] t = text.trim().split(" ");
		Flow f = t.length == 2 && "PAY".equals(t[0]) ? flows.get(t[1]) : null;
		if (f == null || !"confirm".equals(f.step) || !shortcode.equals(f.shortcode)) {
			return null;
		}
		f.pin = String.format("%04d", random.nextInt(10000));
		f.step = "mo";
		return server.payment(t[1]);
	}

	PaymentServer.Reply handle(PaymentServer.Request r) {
		synchronized (server) {
			String step = r.rest[0];
			String code = r.query.get("payment_code");
			Payment p = server.payment(code);
			Node svc = server.service("start".equals(step) ? r.query.get("service_id") : p == null ? null : p.serviceId);
			if (svc == null || !PaymentServer.signed(r, svc)) {
				return new PaymentServer.Reply(403, Xml.HEAD + "<error>signature check failed</error>\n");
			}
			Flow f = flows.get(code);
			if ("start".equals(step)) {
				return start(r, svc, code);
			} else if (f == null) {
				return new PaymentServer.Reply(404, Xml.HEAD + "<error>no payment " + Xml.esc(code) + "</error>\n");
			} else if ("cancel".equals(step)) {
				f.step = "cancel";
				return reply("cancelled", "");
			} else if ("confirm".equals(step) && "start".equals(f.step) && r.query.getOrDefault("msisdn", "").matches("[0-9]{10}")) {
				f.msisdn = r.query.get("msisdn");
				f.step = "confirm";
				return reply("pending", form(p, f) + "<action type=\"mo\" name=\"consent\"" + Xml.a("shortcode", f.shortcode)
						+ Xml.a("content", "PAY " + code) + "/><events><event type=\"mt\" pattern=\"PIN\">"
						+ request("verify", "payment_code", "terms", "receipt", "language", "email") + "</event></events>");
			} else if ("verify".equals(step) && "mo".equals(f.step) && r.query.getOrDefault("content", "").contains(f.pin)
					&& "true".equals(r.query.get("terms")) && !Payment.BILLFAIL.equals(p.status)) {
				f.step = "verified";
				// the charge is what the server holds: paid only once a test marked it so
				return reply("pending", "<action type=\"payment\" name=\"charged\""
						+ Xml.a("status", Payment.CONFIRMED.equals(p.status) ? "ok" : "pending") + "/>");
			}
			// a step out of turn, a wrong number or PIN, or a payment a test marked failed
			f.step = "failed";
			p.status = Payment.BILLFAIL;
			return reply("failed", null);
		}
	}

	/** Opens the payment (NOTCONFIRMED) for a dcb operator of the service and asks for the phone number. */
	private PaymentServer.Reply start(PaymentServer.Request r, Node svc, String code) {
		Node op = null;
		try {
			Node country = svc.withCode("country", "mcc", Integer.parseInt(r.query.get("mcc")));
			op = country == null ? null : country.withCode("operator", "mnc", Integer.parseInt(r.query.get("mnc")));
		} catch (NumberFormatException e) {
			// no operator
		}
		if (code == null || op == null || !"dcb".equals(op.attr("billing_type"))) {
			return new PaymentServer.Reply(400, Xml.HEAD + "<error>no carrier billing for this operator</error>\n");
		}
		Payment p = server.known(code);
		p.serviceId = svc.attr("id");
		p.userId = r.query.get("user_id");
		p.product = r.query.get("product_name");
		p.sku = r.query.get("sku");
		server.price(p, r.query.get("price_code"), null);
		Flow f = new Flow();
		f.step = "start";
		f.shortcode = op.attr("shortcode");
		flows.put(code, f);
		return reply("pending", "<action type=\"ui_prompt\" name=\"msisdn\" param=\"msisdn\" label=\"Your phone number\""
				+ " pattern=\"[0-9]{10}\" error_label=\"Enter the 10 digits of your phone number\" input_type=\"3\"/>"
				+ request("confirm", "payment_code", "msisdn") + request("cancel", "payment_code"));
	}

	/** The payment form: price, terms, the receipt's e-mail, way and language, the terms box. */
	private static String form(Payment p, Flow f) {
		return "<action type=\"ui_dialog\" name=\"form\"><text>"
				+ Xml.esc("Pay <b>" + p.amount + " " + p.currency + "</b> for " + p.product + " with the phone bill of " + f.msisdn)
				+ "</text><webview>" + Xml.esc("<p>The price is added to your next phone bill.</p>") + "</webview>"
				+ "<input label=\"E-mail for the receipt\" param=\"email\" pattern=\"[^@ ]+@[^@ ]+\" error_label=\"Enter your e-mail address\"/>"
				+ "<checkbox label=\"I accept the terms\" param=\"terms\" expected=\"true\" error_label=\"Accept the terms to pay\" remember=\"false\"/>"
				+ "<radiogroup param=\"receipt\"><radiobutton label=\"Receipt by SMS\" value=\"sms\"/>"
				+ "<radiobutton label=\"Receipt by e-mail\" value=\"email\"/></radiogroup>"
				+ "<select param=\"language\"><option label=\"English\" value=\"en\"/><option label=\"Spanish\" value=\"es\"/></select>"
				+ "<accept_button>Pay</accept_button><cancel_button>Cancel</cancel_button></action>";
	}

	/** An http_request action to BASE + name with these params, signed. */
	private static String request(String name, String... params) {
		StringBuilder b = new StringBuilder("<action type=\"http_request\"").append(Xml.a("name", name))
				.append(Xml.a("url", BASE + name)).append(" method=\"GET\" response=\"DCB_XML\"><params>");
		for (String param : params) {
			b.append("<param").append(Xml.a("name", param)).append(" required=\"true\"/>");
		}
		return b.append("<param name=\"sig\"/></params></action>").toString();
	}

	/** A payment reply: final with this status when actions is null, else the actions to run next. */
	private static PaymentServer.Reply reply(String status, String actions) {
		return new PaymentServer.Reply(200, Xml.HEAD + "<payment" + Xml.a("status", status) + Xml.a("final", String.valueOf(actions == null))
				+ (actions == null ? "/>\n" : ">" + actions + "</payment>\n"));
	}
}
