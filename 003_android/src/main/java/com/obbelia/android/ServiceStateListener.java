package com.obbelia.android;

import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;

/**
 * Class which collects current service state.
 * Should be registered as listener.
 */
final class ServiceStateListener extends PhoneStateListener {
  public boolean hasServiceState = false;
  public int serviceState = ServiceState.STATE_IN_SERVICE;

  @Override
  public final void onServiceStateChanged(ServiceState state) {
    hasServiceState = true;
    serviceState = state.getState();
  }

}
