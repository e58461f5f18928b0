package cn.telvebex.gamebilling.client;

/** Stand-in for the carrier billing SDK, which can't be had: runs each request on a thread of its own. */
public class BillingClient {
    private final String name;
    private final String tag;

    public BillingClient(String name, String tag) {
        this.name = name;
        this.tag = tag;
    }

    public void makeRequest(BillingRequest request) {
        new Thread(request, name).start();
    }
}
