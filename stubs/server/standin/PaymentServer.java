// Stand-in for the payment server (billing service) the library talks to. Tests and the example
// start command run it in-process; it answers from the request, its data file and its own state.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * HTTPS on 443 (and HTTP on 80) at 127.0.0.1; the library's hosts reach it through a hosts file.
 * Every payment is NOTCONFIRMED until a test calls markPaid / markFailed. Usage statistics uploads
 * are kept and answered 200 unless a test asks for an error (answerStats).
 */
public final class PaymentServer {
	/** One request: path below the matched route split on '/', decoded query, body. */
	static final class Request {
		String method, host, path, body;
		String[] rest;
		final Map<String, String> query = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	}

	/** One reply: HTTP status and XML (or other) text, or a zip; headers to add. */
	static final class Reply {
		final int status;
		final String body;
		final byte[] zip;
		final Map<String, String> headers = new LinkedHashMap<String, String>();

		Reply(int status, String body) {
			this.status = status;
			this.body = body;
			this.zip = null;
		}

		Reply(int status, byte[] zip) {
			this.status = status;
			this.body = "";
			this.zip = zip;
		}
	}

	interface Route {
		Reply handle(Request r) throws Exception;
	}

	private static final String PASSWORD = "standin";

	private final Map<String, Route> routes = new LinkedHashMap<String, Route>();
	private final Map<String, Payment> payments = new LinkedHashMap<String, Payment>();
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final List<String> stats = new ArrayList<String>();
	private int statsStatus = 200;
	private final Node data;
	private int counter;
	/** The carrier-billing flow (billing_type dcb): its steps and the operator's SMS. */
	public final CarrierBilling carrierBilling = new CarrierBilling(this);
	/** The card-billing flow (billing_type ccb): its card dialogs' steps, accounts and cards. */
	public final CardBilling cardBilling = new CardBilling(this);
	/** Carrier game billing (billing_type cmcc): the library's notices and the carrier SDK's logs. */
	public final GameBilling gameBilling = new GameBilling(this);

	/** The data file from the class path (/services.xml) or stubs/server/. */
	public PaymentServer() {
		// Path prefixes; each host the library names reaches the same table.
		routes.put("/api/services/8/", this::services);
		routes.put("/api/in-app-payments/confirm/", this::confirm);
		routes.put("/api/in-app-payments/history.xml", this::history);
		routes.put("/api/in-app-payments/list-by-product/", this::listByProduct);
		routes.put("/api/offers/notify", this::offerNotify);
		routes.put("/api/offers/", this::offers);
		routes.put("/api/v1/in-app/android.json", this::stats);
		routes.put("/api/services/in-app-library/android/", this::bundle);
		routes.put("/in-app/android/translations/", this::translation);
		routes.put("/api/dcb/", carrierBilling::handle);
		routes.put("/api/ccb/", cardBilling::handle);
		routes.put("/api/cmcc/notify", gameBilling::notify);
		routes.put("/charging/log/accessGameLog", gameBilling::log);
		try (InputStream in = open("services.xml")) {
			data = Node.parse(in);
		} catch (Exception e) {
			throw new IllegalStateException("standin: cannot load services.xml", e);
		}
	}

	// ---- life cycle ----

	/** Serves HTTPS on 443 and HTTP on 80 of 127.0.0.1. */
	public synchronized PaymentServer start() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		InputStream in = open("standin-server.p12");
		try {
			ks.load(in, PASSWORD.toCharArray());
		} finally {
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		ExecutorService executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "standin-server");
			t.setDaemon(true);
			return t;
		});
		InetAddress local = InetAddress.getByName("127.0.0.1");
		HttpsServer https = HttpsServer.create(new InetSocketAddress(local, 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", this::exchange);
		https.setExecutor(executor);
		https.start();
		HttpServer http = HttpServer.create(new InetSocketAddress(local, 80), 0);
		http.createContext("/", this::exchange);
		http.setExecutor(executor);
		http.start();
		return this;
	}

	// ---- state for tests ----

	/** The payment with this code (request id / payment code), or null. */
	public synchronized Payment payment(String code) {
		return payments.get(code);
	}

	/** The newest payment of this service: a late poll of another run's payment may come after it. */
	public synchronized Payment last(String serviceId) {
		Payment last = null;
		for (Payment p : payments.values()) {
			last = serviceId.equals(p.serviceId) ? p : last;
		}
		return last;
	}

	/** Marks a payment paid (CONFIRMED); an unknown code is recorded and filled in by the first poll. */
	public Payment markPaid(String code) {
		return mark(code, Payment.CONFIRMED);
	}

	/** Marks a payment failed (BILLFAIL). */
	public Payment markFailed(String code) {
		return mark(code, Payment.BILLFAIL);
	}

	private synchronized Payment mark(String code, String status) {
		Payment p = known(code);
		p.status = status;
		return p;
	}

	/**
	 * Registers a payment made elsewhere (another device, the web) for history and
	 * list-by-product. userId is the library's user (subscriber or Android id); priceCode (or
	 * null) picks the price, credits and currency from the data file.
	 */
	public synchronized Payment addPayment(String serviceId, String userId, String product, String priceCode,
			String status) {
		Payment p = known(System.currentTimeMillis() + "a" + (++counter));
		p.serviceId = serviceId;
		p.userId = userId;
		p.product = product;
		p.status = status;
		price(p, priceCode, null);
		return p;
	}

	/**
	 * The billing service receives an SMS the library sent (a test passes the shortcode and text
	 * the shadow SMS manager saw): "keyword serviceId userId sku product requestId priceCode [mNNN]".
	 * Records the payment (NOTCONFIRMED) with its price from the data file; null if it is not one.
	 * A carrier-billing "PAY code" goes to that flow (CarrierBilling).
	 */
	public synchronized Payment receiveSms(String shortcode, String text) {
		Payment dcb = carrierBilling.mo(shortcode, text);
		if (dcb != null) {
			return dcb;
		}
		String[] t = text.trim().split(" ");
		Node svc = t.length >= 7 ? service(t[1]) : null;
		if (svc == null) {
			return null;
		}
		Payment p = known(t[5]);
		p.serviceId = t[1];
		p.userId = t[2];
		p.sku = "null".equals(t[3]) ? null : t[3];
		p.product = "null".equals(t[4]) ? null : t[4];
		price(p, t[6], shortcode);
		return p;
	}

	/** Fills in the payment's price from the data file: the price with this code (and shortcode). */
	void price(Payment p, String priceCode, String shortcode) {
		p.priceCode = priceCode;
		Node svc = service(p.serviceId);
		for (Node country : svc == null ? new ArrayList<Node>() : svc.all("country")) {
			for (Node price : country.all("price")) {
				if (priceCode != null && priceCode.equals(price.attr("code")) && (shortcode == null || shortcode.equals(price.attr("shortcode")))) {
					p.amount = price.attr("amount");
					p.currency = price.attr("currency");
					p.sku = p.sku != null ? p.sku : price.attr("sku");
					p.creditAmount = price.attr("credits");
					p.creditName = price.attr("credit_name");
				}
			}
		}
	}

	/** Forgets all payments, card accounts, logged requests and statistics; stats uploads are answered 200 again. */
	public synchronized void reset() {
		payments.clear();
		cardBilling.clear();
		requests.clear();
		stats.clear();
		statsStatus = 200;
	}

	/** Answers the following stats uploads with this HTTP status (200 until asked otherwise). */
	public synchronized void answerStats(int status) {
		statsStatus = status;
	}

	/** Every stats upload received (a JSON array of sessions), unpacked, oldest first. */
	public synchronized List<String> stats() {
		return new ArrayList<String>(stats);
	}

	/** "METHOD host/path?query" of every request received, oldest first. */
	public List<String> requests() {
		synchronized (requests) {
			return new ArrayList<String>(requests);
		}
	}

	Payment known(String code) {
		Payment p = payments.get(code);
		if (p == null) {
			p = new Payment(code);
			payments.put(code, p);
		}
		return p;
	}

	Node service(String id) {
		for (Node s : data.all("service")) {
			if (s.attr("id").equals(id)) {
				return s;
			}
		}
		return null;
	}

	// ---- endpoints ----

	/**
	 * GET /api/services/8/{serviceId}.{md5(serviceId+secret)}.xml: with mcc (and mnc, sku...) the
	 * live config for that operator, without a query the offline config of the whole service.
	 */
	private Reply services(Request r) {
		String name = stripXml(r.rest[0]);
		int dot = name.lastIndexOf('.');
		String id = dot < 0 ? name : name.substring(0, dot);
		Node svc = service(id);
		int code = 0;
		String message = "OK";
		if (svc == null) {
			code = 2;
			message = "service " + id + " not found";
		} else if (dot < 0 || !Xml.md5(id, svc.attr("secret")).equals(name.substring(dot + 1))) {
			code = 1;
			message = "signature check failed";
		}
		if (!r.query.containsKey("mcc")) {
			return new Reply(200, Xml.offline(svc, code, message));
		}
		return new Reply(200, live(svc, id, code, message, r));
	}

	/** The live config for the request's mcc and mnc (and sku); code != 0 gives the status alone. */
	private String live(Node svc, String id, int code, String message, Request r) {
		Node country = null;
		Node op = null;
		if (code == 0) {
			try {
				int mcc = Integer.parseInt(r.query.get("mcc"));
				int mnc = Integer.parseInt(r.query.get("mnc"));
				country = svc.withCode("country", "mcc", mcc);
				op = country == null ? null : country.withCode("operator", "mnc", mnc);
				if (country == null) {
					code = 5;
					message = "country with mcc=" + mcc + " not supported";
				} else if (op == null) {
					code = 7;
					message = "no operator with mnc=" + mnc;
				}
			} catch (NumberFormatException e) {
				code = 11;
				message = "mcc and mnc are required";
			}
		}
		String offersUrl = "https://api.payments.example/api/offers/" + id + "/" + r.query.get("mcc") + "/" + r.query.get("mnc") + ".xml";
		return Xml.live(svc, country, op, r.query.get("sku"), code, message, offersUrl);
	}

	/**
	 * GET /api/services/in-app-library/android/{serviceId}.zip?brand&mcc&mnc&v[&bundleversion]&sig
	 * (sig as history): the service's resource bundle for that operator, a zip of its live config
	 * (xml/{serviceId}.xml) and the strings of its data file's bundle (obbelia_res/{folder}/strings.xml),
	 * with the bundle's version (1 without one), checksum (md5 of the zip) and operator in headers;
	 * 304 when bundleversion is that version. An unknown service, a bad signature or an operator
	 * the service lacks gives the live config's status alone, with 404.
	 */
	private Reply bundle(Request r) throws Exception {
		String id = r.rest[0].replace(".zip", "");
		Node svc = service(id);
		int code = svc == null ? 2 : signed(r, svc) ? 0 : 1;
		String xml = live(svc, id, code, code == 0 ? "OK" : code == 2 ? "service " + id + " not found" : "signature check failed", r);
		if (!xml.contains("<service ")) {
			return new Reply(404, xml);
		}
		Node bundle = svc.first("bundle");
		String version = bundle == null ? "1" : bundle.attr("version");
		if (version.equals(r.query.get("bundleversion"))) {
			return new Reply(304, "");
		}
		Map<String, String> files = values(bundle, new LinkedHashMap<String, Map<String, String>>());
		files.put("xml/" + id + ".xml", xml);
		Reply reply = new Reply(200, zip(files));
		reply.headers.put("Obbelia-BundleVersion", version);
		reply.headers.put("Obbelia-BundleCheckSum", Xml.md5(reply.zip));
		reply.headers.put("Obbelia-MCC", r.query.get("mcc"));
		reply.headers.put("Obbelia-MNC", r.query.get("mnc"));
		return reply;
	}

	/**
	 * GET /in-app/android/translations/{version}.zip (on either host): the data file's translation of
	 * that version, a zip of obbelia_res/{folder}/strings.xml. Its values-en holds every string the
	 * library ships (its own values-en/strings.xml) with the version's English texts over them.
	 */
	private Reply translation(Request r) throws Exception {
		for (Node t : data.all("translation")) {
			if ((t.attr("version") + ".zip").equals(r.rest[0])) {
				Map<String, String> english = new LinkedHashMap<String, String>();
				for (Node s : Node.parse(PaymentServer.class.getResourceAsStream("/obbelia_res/values-en/strings.xml")).all("string")) {
					english.put(s.attr("name"), s.text);
				}
				Map<String, Map<String, String>> folders = new LinkedHashMap<String, Map<String, String>>();
				folders.put("values-en", english);
				return new Reply(200, zip(values(t, folders)));
			}
		}
		return new Reply(404, "not found\n");
	}

	/** Adds the strings of parent's <values folder> children to folders; one strings.xml file per folder. */
	private static Map<String, String> values(Node parent, Map<String, Map<String, String>> folders) {
		for (Node v : parent == null ? new ArrayList<Node>() : parent.all("values")) {
			folders.putIfAbsent(v.attr("folder"), new LinkedHashMap<String, String>());
			for (Node s : v.all("string")) {
				folders.get(v.attr("folder")).put(s.attr("name"), s.text);
			}
		}
		Map<String, String> files = new LinkedHashMap<String, String>();
		for (Map.Entry<String, Map<String, String>> f : folders.entrySet()) {
			files.put("obbelia_res/" + f.getKey() + "/strings.xml", Xml.strings(f.getValue()));
		}
		return files;
	}

	private static byte[] zip(Map<String, String> files) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		for (Map.Entry<String, String> f : files.entrySet()) {
			zip.putNextEntry(new ZipEntry(f.getKey()));
			zip.write(f.getValue().getBytes(StandardCharsets.UTF_8));
		}
		zip.close();
		return bytes.toByteArray();
	}

	/** GET /api/offers/{serviceId}/{mcc}/{mnc}.xml (the live config's offers URL): the country's offers. */
	private Reply offers(Request r) {
		Node svc = service(r.rest[0]);
		if (svc == null || r.rest.length != 3) {
			return new Reply(404, "not found\n");
		}
		return new Reply(200, Xml.offers(svc.withCode("country", "mcc", Integer.parseInt(r.rest[1]))));
	}

	/**
	 * GET /api/offers/notify?app_id&payment_code&price_code&product_name&service_id&user_id&sig
	 * (the offer trigger's action, signed as history): records the picked offer's payment with the
	 * offer's credits; it stays NOTCONFIRMED until a test marks it.
	 */
	private synchronized Reply offerNotify(Request r) {
		Node svc = service(r.query.get("service_id"));
		if (svc == null || !signed(r, svc)) {
			return new Reply(403, Xml.HEAD + "<error>signature check failed</error>\n");
		}
		Payment p = known(r.query.get("payment_code"));
		p.serviceId = r.query.get("service_id");
		p.userId = r.query.get("user_id");
		p.product = r.query.get("product_name");
		p.priceCode = r.query.get("price_code");
		for (Node country : svc.all("country")) {
			for (Node offer : country.all("offer")) {
				if (offer.attr("id").equals(r.query.get("app_id"))) {
					p.creditAmount = offer.attr("credits");
					p.creditName = country.attr("virtual_credit_name");
				}
			}
		}
		boolean done = !Payment.NOTCONFIRMED.equals(p.status);
		String status = !done ? "pending" : Payment.CONFIRMED.equals(p.status) ? "ok" : "failed";
		return new Reply(200, Xml.HEAD + "<payment status=\"" + status + "\" final=\"" + done + "\"/>\n");
	}

	/**
	 * GET /api/in-app-payments/confirm/{serviceId}/{userId}/{requestId}/{md5(the three+secret)}[.xml]
	 * gives the payment's status; a payment first heard of here is recorded as NOTCONFIRMED.
	 */
	private synchronized Reply confirm(Request r) {
		if (r.rest.length != 4) {
			return new Reply(404, "not found\n");
		}
		Node svc = service(r.rest[0]);
		Payment p = payments.get(r.rest[2]);
		String status;
		if (svc == null || (p != null && p.serviceId != null && !p.serviceId.equals(r.rest[0]))) {
			status = "NOREQ";
			p = null;
		} else if (!Xml.md5(r.rest[0], r.rest[1], r.rest[2], svc.attr("secret")).equals(stripXml(r.rest[3]))) {
			status = "SECERR";
			p = null;
		} else {
			p = known(r.rest[2]);
			if (p.serviceId == null) {
				p.serviceId = r.rest[0];
				p.userId = r.rest[1];
			}
			status = p.status;
		}
		StringBuilder b = new StringBuilder(Xml.HEAD).append("<confirm_response>\n <status>").append(status).append("</status>\n");
		if (p != null && p.amount != null) {
			b.append(" <cost>").append(Xml.esc(p.amount)).append("</cost>\n <currency>")
					.append(Xml.esc(p.currency)).append("</currency>\n");
		}
		return new Reply(200, b.append("</confirm_response>\n").toString());
	}

	/**
	 * GET /api/in-app-payments/history.xml?android_id&service_id&user_id&sig, sig = md5 of
	 * "key=value" pairs in key order, then the secret. The user's payments of the service.
	 */
	private synchronized Reply history(Request r) {
		Node svc = service(r.query.get("service_id"));
		if (svc == null || !signed(r, svc)) {
			return new Reply(403, Xml.HEAD + "<error>signature check failed</error>\n");
		}
		StringBuilder b = new StringBuilder(Xml.HEAD).append("<payments>\n");
		for (Payment p : payments.values()) {
			if (svc.attr("id").equals(p.serviceId) && (r.query.get("user_id").equals(p.userId)
					|| (p.androidId != null && p.androidId.equals(r.query.get("android_id"))))) {
				b.append(p.toXml());
			}
		}
		return new Reply(200, b.append("</payments>\n").toString());
	}

	/** sig = md5 of the other "key=value" pairs in key order (any case), then the service's secret. */
	static boolean signed(Request r, Node svc) {
		StringBuilder signed = new StringBuilder();
		for (Map.Entry<String, String> e : r.query.entrySet()) {
			if (!e.getKey().equalsIgnoreCase("sig")) {
				signed.append(e.getKey()).append('=').append(e.getValue());
			}
		}
		return Xml.md5(signed.toString(), svc.attr("secret")).equals(r.query.get("sig"));
	}

	/**
	 * GET /api/in-app-payments/list-by-product/{serviceId}/{userId}/{product}/{md5(the three+secret)}[.xml]:
	 * the user's payments of that product.
	 */
	private synchronized Reply listByProduct(Request r) {
		if (r.rest.length != 4) {
			return new Reply(404, "not found\n");
		}
		Node svc = service(r.rest[0]);
		if (svc == null || !Xml.md5(r.rest[0], r.rest[1], r.rest[2], svc.attr("secret")).equals(stripXml(r.rest[3]))) {
			return new Reply(403, Xml.HEAD + "<error>signature check failed</error>\n");
		}
		StringBuilder b = new StringBuilder(Xml.HEAD).append("<payments>\n");
		for (Payment p : payments.values()) {
			if (r.rest[0].equals(p.serviceId) && r.rest[2].equals(p.product)
					&& (r.rest[1].equals(p.userId) || r.rest[1].equals(p.androidId))) {
				b.append(p.toXml());
			}
		}
		return new Reply(200, b.append("</payments>\n").toString());
	}

	/** POST /api/v1/in-app/android.json, a gzip-compressed JSON array of usage sessions. */
	private synchronized Reply stats(Request r) throws Exception {
		byte[] body = r.body.getBytes(StandardCharsets.ISO_8859_1);
		String json = new String(new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes(), StandardCharsets.UTF_8);
		stats.add(json);
		return new Reply(statsStatus, "upload " + stats.size() + " received, answered " + statsStatus + "\n");
	}

	// ---- plumbing ----

	private void exchange(HttpExchange ex) {
		try {
			Request r = new Request();
			r.method = ex.getRequestMethod();
			r.host = ex.getRequestHeaders().getFirst("Host");
			r.path = ex.getRequestURI().getPath();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			ex.getRequestBody().transferTo(body);
			r.body = body.toString(StandardCharsets.ISO_8859_1);
			String raw = ex.getRequestURI().getRawQuery();
			if (raw != null) {
				for (String pair : raw.split("&")) {
					int eq = pair.indexOf('=');
					String k = eq < 0 ? pair : pair.substring(0, eq);
					r.query.put(decode(k), eq < 0 ? "" : decode(pair.substring(eq + 1)));
				}
			}
			requests.add(r.method + " " + r.host + r.path + (raw == null ? "" : "?" + raw));
			Reply reply = null;
			for (Map.Entry<String, Route> e : routes.entrySet()) {
				if (r.path.startsWith(e.getKey())) {
					r.rest = r.path.substring(e.getKey().length()).split("/");
					reply = e.getValue().handle(r);
					break;
				}
			}
			if (reply == null) {
				System.err.println("standin: no route for " + r.method + " " + r.host + r.path);
				reply = new Reply(404, "not found\n");
			}
			byte[] bytes = reply.zip != null ? reply.zip : reply.body.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", reply.zip != null ? "application/zip"
					: reply.body.startsWith("<?xml") ? "text/xml; charset=utf-8" : "text/plain");
			for (Map.Entry<String, String> h : reply.headers.entrySet()) {
				ex.getResponseHeaders().set(h.getKey(), h.getValue());
			}
			ex.sendResponseHeaders(reply.status, reply.status == 304 ? -1 : bytes.length);
			OutputStream out = ex.getResponseBody();
			out.write(bytes);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				ex.sendResponseHeaders(500, -1);
			} catch (Exception ignore) {
			}
		} finally {
			ex.close();
		}
	}

	static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	private static String stripXml(String s) {
		return s.endsWith(".xml") ? s.substring(0, s.length() - 4) : s;
	}

	/** A file of stubs/server from the class path, else from the working directory. */
	private static InputStream open(String name) throws Exception {
		InputStream in = PaymentServer.class.getResourceAsStream("/" + name);
		return in != null ? in : new FileInputStream(new File("stubs/server", name));
	}
}
