package com.obbelia.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.obbelia.android.lib.model.Message;
import com.obbelia.android.lib.model.OfflineXmlCache;
import com.obbelia.android.lib.model.ServiceLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Obbelia {
	
	public static final int MESSAGE_STATUS_NOT_SENT = 0;
	
	public static final int MESSAGE_STATUS_PENDING = 1;

	public static final int MESSAGE_STATUS_BILLED = 2;
	
	public static final int MESSAGE_STATUS_FAILED = 3;
	
	public static final int MESSAGE_STATUS_USE_ALTERNATIVE_METHOD = 4;
	
	
    /**
     * Returns the purchase history, which is the list of {@link PaymentResponse}s
     * stored on the device. Payments that were not sent or failed are left out.
     * 
     * @param context The calling {@link Context}.
     * @return List of {@link PaymentResponse}s.
     */
    public static List getPurchaseHistory(Context context) {
        return getPurchaseHistory(context, 2000);
    }
    
    /**
     * Returns the purchase history, which is the list of {@link PaymentResponse}s
     * stored on the device. Payments that were not sent or failed are left out.
     * 
     * @param context The calling {@link Context}.
     * @param timeout Timeout in milliseconds of the history request to the server.
     * @return List of {@link PaymentResponse}s.
     */
    public static List getPurchaseHistory(Context context, int timeout) {
        DatabaseManager dbHelper = DatabaseManager.getInstance(context.getApplicationContext());
        
        SQLiteDatabase db = dbHelper.openDatabase();
        
        ServiceProperties props = ServiceProperties.loadServiceProperties();

        if (props != null) {
            String subscriberId = DeviceUtils.getSubscriberOrAndroidId(context);
            String deviceId = DeviceUtils.getAndroidId(context);

            
            //Load payments from server
            PaymentHistoryFetcher purchaseHistoryFetcher = new PaymentHistoryFetcher(context, props.serviceId, props.appSecret, subscriberId, deviceId, db);
            purchaseHistoryFetcher.fetchHistory(timeout);
        }

        //Return history stored on device
        
        
        List res;
        try {
        	List list = Message.findPending(db);
			res = new ArrayList (list.size());
			
			
	        for(Message msg : (List<Message>) list) {
	        	if (msg.getBillingStatus() == Obbelia.MESSAGE_STATUS_NOT_SENT 
	        			|| msg.getBillingStatus() == Obbelia.MESSAGE_STATUS_FAILED) continue;

	        	res.add(new PaymentResponse(msg));
	        }
        } catch (Exception e) {
			res = Collections.emptyList();			
		} finally {
        	dbHelper.closeDatabase();
        }
        

        return res;
    }
    
    /**
     * Sets the global resource path used by the library's resource loader.
     * 
     * @param context The calling {@link Context}.
     * @param basePath The base address of path.
     */
    public static void setResourcePath(Context context, String basePath) {
        SharedPreferences prefs = context.getSharedPreferences("com.obbelia.android.PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        
        edit.putString("resouce_path", basePath);
        
        EditorCompat.apply(edit);
        
        
        ResourceLoader.loadResourcePath(context);
        
    }
    
    /**
     * Get the payment status based on given MessageID.
     * 
     * Messages that are not sent or pending are polled for a fresh status.
     * 
     * @param context The calling {@link Context}.
     * @param messageId The generated message id.
     * @return The fresh {@link PaymentResponse}.
     */
    public static PaymentResponse getPaymentResponse(Context context, long messageId) {
        DatabaseManager dbHelper = DatabaseManager.getInstance(context.getApplicationContext());
        Message message = null;
        

        SQLiteDatabase db = dbHelper.openDatabase();
        try {
        	message = Message.findById(db, messageId);
            if(message == null) {
                throw new IllegalArgumentException("Message with id=" + messageId + " not found");
            }
            
            if(message.getBillingStatus() == Obbelia.MESSAGE_STATUS_NOT_SENT || 
            		message.getBillingStatus() == Obbelia.MESSAGE_STATUS_PENDING) {
                BillingStatusPoller poller = new BillingStatusPoller(context, db);
                poller.pollStatus(message);
            }
        } catch (Exception e) {
        	if (message == null) throw new IllegalArgumentException("Message with id=" + messageId + " not found");
		} finally {
        	dbHelper.closeDatabase();
        }
        
        return message.toPaymentResponse();
              
    }
    
    /**
     * Get the non-consumable payment status based on given product name.
     * 
     * May be positive or negative. It calls the server for data.
     * 
     * This overload variant uses the bundled service settings.
     * 
     * The returned value may be one of:
     * <ul>
     *  <li>{@link #MESSAGE_STATUS_NOT_SENT}</li>
     *  <li>{@link #MESSAGE_STATUS_PENDING}</li>
     *  <li>{@link #MESSAGE_STATUS_BILLED}</li>
     *  <li>{@link #MESSAGE_STATUS_FAILED}</li>
     * </ul>
     * 
     * @param context The calling {@link Context}.
     * @param productName Name of the product to be checked.
     * @return One of the statuses listed above.
     */
    public static int getNonConsumablePaymentStatus(Context context, String productName) {
    	
    	ServiceProperties props = ServiceProperties.loadServiceProperties();
    	
    	if (props != null) {
    			return getNonConsumablePaymentStatus(context, props.serviceId, props.appSecret, productName);
    	} else {
    		Logger.error("No valid serviceId/appsecret found in bundled res, maybe you should use getNonConsumablePaymentStatus(context, serviceId, appSecret, productName) instead?");
    		return 0;
    	}
    	
	}

    /**
     * Get the non-consumable payment status based on given product name.
     * 
     * May be positive or negative. It calls local storage, without connecting to server.
     * 
     * This overload variant uses the bundled service settings.
     * 
     * The returned value may be one of:
     * <ul>
     *  <li>{@link #MESSAGE_STATUS_NOT_SENT}</li>
     *  <li>{@link #MESSAGE_STATUS_PENDING}</li>
     *  <li>{@link #MESSAGE_STATUS_BILLED}</li>
     *  <li>{@link #MESSAGE_STATUS_FAILED}</li>
     * </ul>
     * 
     * @param context The calling {@link Context}.
     * @param productName Name of the product to be checked.
     * @return One of the statuses listed above.
     */
    public static int getLocalNonConsumablePaymentStatus(Context context, String productName) {
    	
    	ServiceProperties props = ServiceProperties.loadServiceProperties();
    	
    	if (props != null) {
    			return getLocalNonConsumablePaymentStatus(context, props.serviceId, props.appSecret, productName);
    	} else {
    		Logger.error("No valid serviceId/appsecret found in bundled res, maybe you should use getLocalNonConsumablePaymentStatus(context, serviceId, appSecret, productName) instead?");
    		return 0;
    	}

    }
    
    /**
     * Get the non-consumable payment status based on given product name.
     * 
     * May be positive or negative. It calls local storage, without connecting to server.
     * 
     * The returned value may be one of:
     * <ul>
     *  <li>{@link #MESSAGE_STATUS_NOT_SENT}</li>
     *  <li>{@link #MESSAGE_STATUS_PENDING}</li>
     *  <li>{@link #MESSAGE_STATUS_BILLED}</li>
     *  <li>{@link #MESSAGE_STATUS_FAILED}</li>
     * </ul>
     * 
     * @param context The calling {@link Context}.
     * @param serviceId The id of service.
     * @param appSecret The secret code of service.
     * @param productName Name of the product to be checked.
     * @return One of the statuses listed above.
     */
    public static int getLocalNonConsumablePaymentStatus(Context context, String serviceId, String appSecret, String productName) {
    	
    	productName = Util.sanitize(productName);
    	DatabaseManager dbHelper = DatabaseManager.getInstance(context.getApplicationContext());
        
        SQLiteDatabase db = dbHelper.openDatabase();
        try {
        	return getMessageStatus(db, serviceId, productName);

        } catch (Exception e) {}
        finally {
        	dbHelper.closeDatabase();    	
        }
        return MESSAGE_STATUS_NOT_SENT;
    }


    /**
     * Get the non-consumable payment status based on given product name.
     * 
     * May be positive or negative. It calls the server for data.
     * 
     * The returned value may be one of:
     * <ul>
     *  <li>{@link #MESSAGE_STATUS_NOT_SENT}</li>
     *  <li>{@link #MESSAGE_STATUS_PENDING}</li>
     *  <li>{@link #MESSAGE_STATUS_BILLED}</li>
     *  <li>{@link #MESSAGE_STATUS_FAILED}</li>
     * </ul>
     * 
     * @param context The calling {@link Context}.
     * @param serviceId The id of service.
     * @param appSecret The secret code of service.
     * @param productName Name of the product to be checked.
     * @return One of the statuses listed above.
     */

    public static int getNonConsumablePaymentStatus(Context context, String serviceId, String appSecret, String productName) {
    	productName = Util.sanitize(productName);
    	int status  = getLocalNonConsumablePaymentStatus(context, serviceId, appSecret, productName);

    	if (status == MESSAGE_STATUS_NOT_SENT || status == MESSAGE_STATUS_PENDING) {
	        DatabaseManager dbHelper = DatabaseManager.getInstance(context.getApplicationContext());
	        
	        
	        SQLiteDatabase db = dbHelper.openDatabase();
	        
	        try {
		
	            ProductPaymentChecker billingChecker = new ProductPaymentChecker(context, db);
	            billingChecker.checkPayments(serviceId, appSecret, productName);
	            
	            status = getMessageStatus(db, serviceId, productName);

	        } catch (Exception e) {
	        	status = MESSAGE_STATUS_NOT_SENT;
	        } finally {
	        	dbHelper.closeDatabase();	        	
	        }
	        
    	}
        return status;
    }

    /**
     * Enables the payment result broadcast and stores the permission
     * that will be required for it.
     * 
     * @param context The calling {@link Context}.
     * @param permission permission that will be required by broadcasters.
     */
    public static void enablePaymentBroadcast(Context context, String permission) {
        SharedPreferences pref = context.getSharedPreferences("com.obbelia.android.PREFS", Context.MODE_PRIVATE);

        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean("broadcast_enabled", true);
        edit.putString("broadcast_permission", permission);
        EditorCompat.apply(edit);
    }
    
    /**
     * Disables the payment result broadcast.
     * 
     * @param context The calling {@link Context}.
     */
    public static void disablePaymentBroadcast(Context context) {
        SharedPreferences pref = context.getSharedPreferences("com.obbelia.android.PREFS", Context.MODE_PRIVATE);

        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean("broadcast_enabled", false);
        EditorCompat.apply(edit);
    }

    /**
     * Get the payment broadcast status.
     * 
     * @param context The calling {@link Context}.
     * @return True if broadcast is enabled.
     */
    public static boolean isPaymentBroadcastEnabled(Context context) {
        SharedPreferences pref = context.getSharedPreferences("com.obbelia.android.PREFS", Context.MODE_PRIVATE);

        return pref.getBoolean("broadcast_enabled", false);
    }

    
    private static int getMessageStatus(SQLiteDatabase db, String serviceId, String productName) {
    	
        Message message = Message.findByProduct(db, serviceId, productName);
        
        if (message == null) {
        	throw new IllegalArgumentException("Message with product=" + productName + " not found");
        }
        return message.getBillingStatus();
    }
    
    /**
     * Returns true, if the current operator and country is supported.
     * 
     * This overload variant uses the bundled service settings.
     * 
     * @param context The calling {@link Context}.
     * @return True if the operator is supported.
     */
    public static boolean isSupportedOperator(Context context) {
    	ServiceProperties props = ServiceProperties.loadServiceProperties();
    	
    	if (props != null && !TextUtils.isEmpty(props.appSecret) && !TextUtils.isEmpty(props.serviceId))
    	{
        	return isSupportedOperator(context, props.serviceId, props.appSecret);
    	} else {
    		return false;
    	}
    }
    
    
    /**
     * Checks whether the current operator is supported. Waits up to
     * five seconds for the service data to load.
     * 
     * @param context The calling {@link Context}.
     * @param serviceId The id of service.
     * @param appSecret The secret code of service.
     * @return True if the operator is supported.
     */
    public static boolean isSupportedOperator(Context context, String serviceId, String appSecret) {
    	final SyncFlag waiter = new SyncFlag();
    	
    	MccMnc mccMnc = DeviceUtils.getMccMnc(context);
    	
    	try {
    		waiter.ready = new OfflineXmlCache(context, serviceId, appSecret).loadOffline(mccMnc.mcc, mccMnc.mnc) != null;
    	} catch (PaymentException  e) {
    		waiter.ready = false;
    	}
    	

    	ServiceLoader loader = new ServiceLoader();
    	loader.setListener(new ResultCallback(waiter));
    	
    	loader.load(context, serviceId, appSecret);
    	
   		synchronized(waiter) {
   			try {
   				if (!waiter.done) {
   					waiter.wait(5000);
   				}
   			} catch (InterruptedException ie) {
   				Thread.currentThread().interrupt();
   			}
    	}
   		
		return waiter.ready;
    }
    
    /**
     * Enables or disables the library's logger.
     * 
     * @param loggerEnabled
     */
    public static void setLoggingEnabled(boolean loggerEnabled) {
    	Logger.setEnabled(loggerEnabled);
    	
    }

    /**
     * Has no effect.
     * 
     * @param flurryEnabled
     */
    public static void setFlurryEnabled(boolean flurryEnabled) {
    	
    }
}
