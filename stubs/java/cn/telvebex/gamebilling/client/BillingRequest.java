package cn.telvebex.gamebilling.client;

/**
 * Stand-in for the carrier billing SDK, which can't be had: a request a game hands the SDK
 * (GameInterface.makeRequest); BillingClient runs it, or it hears why it can't be sent.
 */
public abstract class BillingRequest implements Runnable {

    public abstract void onFailure(String message);
}
