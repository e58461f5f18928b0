package cn.telvebex.sdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

/**
 * Stand-in for the carrier billing SDK, which can't be had: the base of its entry class, the
 * context it works in, its main-thread handler and the network it is on.
 */
public class SdkBase {
    protected Context mContext;
    private Handler mainThreadHandler;

    public SdkBase(Context context) {
        initialize(context);
    }

    public void initialize(Context context) {
        mContext = context;
    }

    public final Context getContext() {
        return mContext;
    }

    public final void setMainThreadHandler(Handler handler) {
        mainThreadHandler = handler;
    }

    public final Handler getMainThreadHandler() {
        return mainThreadHandler;
    }

    public boolean checkNetwork() {
        return CommonUtil.isNetworkAvailable(mContext);
    }

    /** The type of the active network (ConnectivityManager.TYPE_MOBILE, TYPE_WIFI...), -1 with none. */
    public int getCurrentNetwork() {
        NetworkInfo info = ((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info == null ? -1 : info.getType();
    }
}
