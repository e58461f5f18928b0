/*
 * Bound service that runs one payment flow at a time through a swappable PaymentCallback processor
 * and relays the processor's events to the main thread. onStart reads the service bundle, builds a
 * processor chosen by billing type, feeds it the device's mcc and mnc, and may start an
 * OfferLoader; startPurchase replaces the processor with an offer processor for a chosen offer.
 * onPaymentError blocks its caller on messageLock until sendParams or handleAction notifies it.
 * stateLock guards the started flag that decides whether loaded offers are announced.
 */
package com.obbelia.android;

import android.app.Service;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.obbelia.android.lib.model.OfferPaymentProcessor;
import com.obbelia.android.lib.model.CmccPaymentProcessor;
import com.obbelia.android.lib.model.CreditCardProcessor;
import com.obbelia.android.lib.model.ListCallback;
import com.obbelia.android.lib.model.Message;
import com.obbelia.android.lib.model.MessageBuilder;
import com.obbelia.android.lib.model.OfferItem;
import com.obbelia.android.lib.model.OfferLoader;
import com.obbelia.android.lib.model.PaymentCallback;
import com.obbelia.android.lib.model.PendingPayments;
import com.obbelia.android.lib.model.PriceListener;
import com.obbelia.android.lib.model.ServiceConfig;
import com.obbelia.android.lib.model.ServiceSettings;
import com.obbelia.android.lib.model.SmsDcbService;
import com.obbelia.android.lib.model.SmsPaymentProcessor;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.Set;

public class ObbeliaService extends Service implements PriceListener, ListCallback
{
  private final Binder        binder            = new ServiceBinder(this);
  /**
   * Bound to the main looper, so every notifier posted through it runs on the UI thread, whatever
   * thread the processor calls back from.
   */
  private final Handler       handler           = new Handler(Looper.getMainLooper());
  /**
   * Current listener for events.
   */
  ListCallback listener          = null;
  /**
   * The active processor; it is replaced in onStart and startPurchase and cleared by
   * releaseBilling, so it is null before the first start with prices and after onDestroy.
   */
  private PaymentCallback           billing           = null;
  /**
   * Monitor for the hand-off between onPaymentError, which waits on it, and sendParams or
   * handleAction, which notify it.
   */
  Object                          messageLock       = new Object();
  private Object                  stateLock         = new Object();
  /**
   * started is set only by startConnection; stopped is set when offers come back empty or the
   * loader completes. Both are volatile because they are also read outside stateLock.
   */
  private volatile boolean        started           = false;
  private volatile boolean        stopped           = false;
  private OfferLoader            offerLoader;
  /**
   * Set from the intent bundle in onStart; most other methods read it, so they need onStart to
   * have run with a bundle first.
   */
  ServiceConfig                     serviceInfo;
  
  @Override
  public IBinder onBind(Intent intent)
  {
    return binder;
  }

  @Override
  public void onCreate() {
	  super.onCreate();
	  
  }
  
  public final synchronized void setListener(ListCallback theListener)
  {
    listener = theListener;
  }
  
  public final ListCallback getListener()
  {
    return listener;
  }
  
  @Override
  public void onStart(Intent intent, int startId)
  {
    super.onStart(intent, startId);
    
    // Without this bundle extra, onStart leaves all state unchanged.
    Bundle bundle = intent.getBundleExtra("com.obbelia.android.extra.SERVICE");
    
    if (bundle != null)
    {
      serviceInfo = new ServiceConfig(this, bundle);
      
      // A non-empty price list selects direct billing; with no prices but an offers URL, only the
      // offer flow is started, through startConnection.
      if (serviceInfo.getPriceCount() > 0)
      {
        new StringBuilder("Service is DCB? ").append(serviceInfo.getBillingType() == 1).toString();
        
        if (billing != null)
        {
          releaseBilling();
        }
        
        // releaseBilling always leaves billing null, so this check always passes and a fresh
        // processor is built on every start with prices.
        if (billing == null)
        {
          // Billing type 1 picks SmsDcbService, 2 picks CmccPaymentProcessor, 4 picks
          // CreditCardProcessor, and any other value picks SmsPaymentProcessor; for example, type
          // 3 falls to the SMS processor.
          if (serviceInfo.getBillingType() == 1)
          {
            billing = new SmsDcbService();
          }
          else if  (serviceInfo.getBillingType() == 2) {
        	  billing = new CmccPaymentProcessor();
          }
          else if (serviceInfo.getBillingType() == 4)
          {
            billing = new CreditCardProcessor();
          }
          else
          {
            billing = new SmsPaymentProcessor();
          }
          
          billing.start(this, DatabaseManager.getInstance(getApplicationContext()));
          
          billing.onServiceLoaded(serviceInfo);
          billing.setListener(this);
        }
        
        MccMnc mccMnc = DeviceUtils.getMccMnc(this);
        
        // The codes go to the processor as decimal strings through the same key/value call that
        // sendParams uses.
        billing.onPaymentStatus("mcc", Integer.toString(mccMnc.mcc));
        billing.onPaymentStatus("mnc", Integer.toString(mccMnc.mnc));
        
        try
        {
          // The loader is created and loaded only once per service; a malformed URL leaves
          // offerLoader null.
          if (offerLoader == null && !TextUtils.isEmpty(serviceInfo.getOffersUrl()))
          {
            offerLoader = new OfferLoader(this, serviceInfo, new URI(serviceInfo.getOffersUrl()), this);
            
            offerLoader.load();
          }
        }
        catch (URISyntaxException e)
        {
        }
        
      }
      else if (serviceInfo.getOffersUrl() != null)
      {
        startConnection();
      }
    }
  }
  
  public final void processMessage(final Message message)
  {
    billing.onPaymentLoaded(message);
  }
  
  @Override
  public void onDestroy()
  {
    super.onDestroy();
    // releaseBilling resets the processor and detaches this service as its listener before
    // dropping it.
    releaseBilling();
  }
  
  private void releaseBilling()
  {
    if (billing != null)
    {
      billing.reset();
      billing.setListener(null);
      billing = null;
    }
  }
  
  /**
   * The message is locked while its status changes. Only billing type 1 returns it to NOT_SENT,
   * and an SmsDcbService is also cancelled before the common reset.
   */
  public final void endPayment(Message message)
  {
    synchronized (message)
    {
      if (serviceInfo.getBillingType() == 1)
      {
        // for DCB reset status
        message.setBillingStatus(Obbelia.MESSAGE_STATUS_NOT_SENT);
      }
    }
    
    if (billing != null)
    {
      if (billing instanceof SmsDcbService)
      {
        ((SmsDcbService)billing).cancel();
      }
      
      billing.reset();
    }
    
  }

  @Override
  public final void onPayment(final Message message)
  {
    // Order: broadcast the status, then save pending payments from storage, schedule a status
    // check while any remain, and last notify the UI thread.
    message.broadcastStatus(this);
    PendingPayments pendingPayments = new PendingPayments(this);
    pendingPayments.savePayments();
    if(pendingPayments.getPendingCount() > 0)
      StatusUpdateService.scheduleCheck(this);
    handler.post(new PaymentProcessedNotifier(this, message));
    
  }
  
  /**
   * Returns true when the product is already billed, or is pending for under 12 hours and still
   * pending or billed after a poll; otherwise it returns false. With no local record,
   * ProductPaymentChecker is run and the lookup repeated. handleMessageState closes the database
   * opened here.
   */
  public final boolean billNonConsumable(String productName, String serviceId, String appSecret)
  {
    DatabaseManager dbHelper = DatabaseManager.getInstance(getApplicationContext());
    
    SQLiteDatabase db = dbHelper.openDatabase();
    
    Message message = Message.findByProduct(db, serviceId, productName);
    
    if (message != null)
    {
      return handleMessageState(dbHelper, message);
    }
    else
    {
      // message not found and specified product is non-consumable
      // let's check if payment has been made or not
      ProductPaymentChecker billChecker;
      billChecker = new ProductPaymentChecker(this, db);
      
      billChecker.checkPayments(serviceId, appSecret, productName);
      
      message = Message.findByProduct(db, serviceId, productName);
      
      return handleMessageState(dbHelper, message);
    }
    
  }
  
  private boolean handleMessageState(DatabaseManager dbHelper, Message message)
  {
    final Message msg = message;
    if (msg != null)
    {
      if (msg.getBillingStatus() == Obbelia.MESSAGE_STATUS_BILLED)
      {
        msg.broadcastStatus(this);
        handler.post(new PaymentListenerNotifier(this, msg));
        dbHelper.closeDatabase();
        return true;
      }
      
      if (msg.getBillingStatus() == Obbelia.MESSAGE_STATUS_PENDING)
      {
        // message payment is not over
        // check if the payment is older than 12h
        if (System.currentTimeMillis() - msg.getCreatedAt() < 43200000L)
        {
          BillingStatusPoller poller = null;
          
          poller = new BillingStatusPoller(this, dbHelper.openDatabase());
          
          poller.pollStatus(msg);
          
          // After the poll, either PENDING or BILLED counts as success.
          if (msg.getBillingStatus() == Obbelia.MESSAGE_STATUS_PENDING
              || msg.getBillingStatus() == Obbelia.MESSAGE_STATUS_BILLED)
          {
            msg.broadcastStatus(this);
            handler.post(new PaymentCallbackNotifier(this, msg));
            dbHelper.closeDatabase();
            return true;
          }
        }
        
      }
    }
    
    dbHelper.closeDatabase();
    return false;
    
  }
  
  /**
   * Card billing: the next step is at url. A card dialog's steps run in the card processor
   * (PredefinedAction sends each answer, handleAction queues what follows), so nothing hands this a
   * URL and nothing is requested.
   */
  public final void loadAction(String url)
  {
  }
  
  /**
   * Each entry is passed to the processor with its value cast to String, then the thread waiting
   * in onPaymentError is woken.
   */
  public final void sendParams(Map params)
  {
    for (String key : (Set<String>) params.keySet())
    {
      billing.onPaymentStatus(key, (String)params.get(key));
    }
    
    synchronized (messageLock)
    {
      messageLock.notify();
    }
  }
  
  @Override
  public final void onPaymentError(final DialogWrapper result)
  {
    // The dialog is posted to the main thread, then the calling thread blocks until sendParams or
    // handleAction notifies; an interrupt also ends the wait without further action.
    handler.post(new ServiceResultNotifier(this, result));
    
    synchronized (messageLock)
    {
      try
      {
        messageLock.wait();
      }
      catch (InterruptedException e)
      {
      }
    }
  }
  
  @Override
  public final void onPriceList(OfferItem[] prices)
  {
    
  }
  
  @Override
  public final void onPaymentStatus(com.obbelia.android.lib.model.HttpRequestAction action, Message message, int httpCode)
  {
    handler.post(new PaymentStatusNotifier(this, action, message, httpCode));
  }
  
  @Override
  public final void onPaymentError(PaymentException error)
  {
    handler.post(new StatusEventNotifier(this, error));
  }
  
  /**
   * Card billing: the action a card dialog's step leads to joins the card processor's queue, and a
   * wait for a dialog ends.
   */
  public final void handleAction(Action action)
  {
    if (billing instanceof CreditCardProcessor)
    {
      ((CreditCardProcessor) billing).queueAction(action);
    }
    
    synchronized (messageLock)
    {
      messageLock.notify();
    }
  }
  
  public final boolean startConnection()
  {
    // Once stopped is set, no new connection starts and false is returned.
    if (stopped)
    {
      return false;
    }
    
    // started is written under stateLock so onPricesLoaded and onComplete, which read it under the
    // same lock, post their notifier only after this point.
    synchronized (stateLock)
    {
      started = true;
      
      try
      {
        if (offerLoader == null && !TextUtils.isEmpty(serviceInfo.getOffersUrl()))
        {
          offerLoader = new OfferLoader(this, serviceInfo, new URI(serviceInfo.getOffersUrl()), this);
        }
      }
      catch (URISyntaxException e)
      {
      }
    }
    
    // load runs on every successful call, including when the loader already existed.
    offerLoader.load();
    
    return true;
  }
  
  @Override
  public final void onPricesLoaded(OfferItem[] prices)
  {
    // An empty price array marks the service stopped, but it is still stored and announced.
    if (prices.length == 0)
    {
      stopped = true;
    }
    
    serviceInfo.setOffers(prices);
    
    synchronized (stateLock)
    {
      // Offers loaded through the onStart path alone are stored silently, since only
      // startConnection sets started.
      if (started)
      {
        handler.post(new OffersNotifier(this));
      }
    }
  }
  
  @Override
  public final void onComplete()
  {
    stopped = true;
    
    synchronized (stateLock)
    {
      if (started)
      {
        handler.post(new NullOffersNotifier(this));
      }
    }
  }
  
  /**
   * Swaps in an OfferPaymentProcessor and builds a message from the chosen offer. The message has
   * a fixed product id "0", tax included and product type 2. The offer trigger's first reaction
   * gets an app_id parameter with the offer guid, and any exception is logged and the purchase
   * dropped.
   */
  public final void startPurchase(OfferItem offer, String productName)
  {
    try
    {
      releaseBilling();
      
      billing = new OfferPaymentProcessor();
      billing.setListener(this);
      billing.onServiceLoaded(serviceInfo);
      billing.start(this, DatabaseManager.getInstance(this));
      
      final ServiceSettings product = new ServiceSettings();
      product.setPrice(offer.getPriceCode());
      // The integer credit amount becomes the raw price string; for example, 150 becomes "150".
      product.setRawPrice(Integer.toString(offer.getCreditAmount()));
      product.setSubtitle(serviceInfo.getCreditName());
      product.setProductId("0");
      product.setTaxIncluded(true);
      product.setTitle("GETJAR");
      product.setDescription("0000");
      MessageBuilder builder = new MessageBuilder(serviceInfo);
      builder.withUserId(DeviceUtils.getSubscriberOrAndroidId(this)).withPrice(product);
      
      builder.withProduct(productName, 2);
      
      Message message = builder.build();
      
      // The cast expects reaction 0 to be an HttpRequestAction; any other type throws and lands in
      // the catch below.
      HttpRequestAction action = (HttpRequestAction) serviceInfo.getOfferTrigger().getReaction(0);
      action.addParam(new ActionParam("app_id", offer.getGuid(), true));
      
      new StringBuilder("Amount: ").append(message.getPriceAmount()).toString();
      
      billing.onPaymentLoaded(message);
      
    }
    catch (Exception e)
    {
      Logger.logException(e);
    }
  }
  
}
