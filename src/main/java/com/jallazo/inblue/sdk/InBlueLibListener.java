package com.jallazo.inblue.sdk;

import com.jallazo.inblue.sdk.lib.InBlueLibListenerCommon;

/**
 * In Blue Lib callback
 */
public interface InBlueLibListener extends InBlueLibListenerCommon {
  /**
  * called when a PIN code is requested
  * @param vehicle refers to the vehicle that has performed the callback
  */
  void onPinCodeRequested(final Vehicle vehicle);
}
