// Stand-in for the payment server: carrier game billing (operators with billing_type cmcc), the
// notify URL the library tells a payment's outcome and the carrier SDK's log host.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * GET https://api.payments.example/api/cmcc/notify?service_id&user_id&price_code&product_name&mcc&mnc
 * &msisdn&status&sig (sig as history): the library tells the outcome (ok, failed, pending) of a
 * payment the carrier SDK billed by SMS; each notice is kept as told. POST
 * http://log.billing.example/charging/log/accessGameLog?random: the carrier SDK's log upload, kept.
 */
public final class GameBilling {
	private final PaymentServer server;
	private final List<Map<String, String>> notices = new ArrayList<Map<String, String>>();
	private final List<String> logs = new ArrayList<String>();

	GameBilling(PaymentServer server) {
		this.server = server;
	}

	/** The cmcc_config element of a cmcc operator's live config: the data file's, as it is. */
	static String config(Node op) {
		Node config = op.first("cmcc_config");
		return config == null ? "" : "<cmcc_config" + Xml.attrs(config, "cpid", "url", "shortcode") + "/>";
	}

	PaymentServer.Reply notify(PaymentServer.Request r) {
		Node svc = server.service(r.query.get("service_id"));
		if (svc == null || !PaymentServer.signed(r, svc)) {
			return new PaymentServer.Reply(403, Xml.HEAD + "<error>signature check failed</error>\n");
		}
		synchronized (notices) {
			notices.add(new TreeMap<String, String>(r.query));
			return new PaymentServer.Reply(200, Xml.HEAD + "<notify" + Xml.a("status", r.query.get("status"))
					+ Xml.a("count", String.valueOf(notices.size())) + "/>\n");
		}
	}

	PaymentServer.Reply log(PaymentServer.Request r) {
		synchronized (logs) {
			logs.add(r.body);
			return new PaymentServer.Reply(200, "log " + logs.size() + " received\n");
		}
	}

	/** The notices received (their query parameters), oldest first. */
	public List<Map<String, String>> notices() {
		synchronized (notices) {
			return new ArrayList<Map<String, String>>(notices);
		}
	}

	/** The carrier SDK's log uploads received (their bodies), oldest first. */
	public List<String> logs() {
		synchronized (logs) {
			return new ArrayList<String>(logs);
		}
	}
}
