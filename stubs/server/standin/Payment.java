// Stand-in for the payment server: one payment it knows of (told by a poll, an SMS or a test).
package standin;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** A payment on the stand-in server. status is NOTCONFIRMED until a test marks it. */
public final class Payment {
	public static final String NOTCONFIRMED = "NOTCONFIRMED";
	public static final String CONFIRMED = "CONFIRMED";
	public static final String BILLFAIL = "BILLFAIL";

	/** The payment code (the library's request id), e.g. "1700000000000a3". */
	public final String code;
	public String serviceId;
	public String userId;
	public String androidId;
	public String product;
	public String sku;
	public String priceCode;
	public String amount;
	public String currency;
	public String creditAmount;
	public String creditName;
	public String status = NOTCONFIRMED;
	public long time = System.currentTimeMillis();

	public Payment(String code) {
		this.code = code;
	}

	/** The history / list-by-product element of this payment. */
	String toXml() {
		return "<payment" + Xml.a("payment_code", code) + Xml.a("service_id", serviceId)
				+ Xml.a("user_id", userId) + Xml.a("status", status) + Xml.a("product_name", product)
				+ Xml.a("sku", sku) + Xml.a("cost", amount) + Xml.a("currency", currency)
				+ Xml.a("credit_amount", creditAmount) + Xml.a("credit_name", creditName)
				+ Xml.a("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(time)))
				+ "/>\n";
	}

	@Override
	public String toString() {
		return "Payment[" + code + " " + serviceId + " " + userId + " " + product + " " + priceCode + " " + status + "]";
	}
}
