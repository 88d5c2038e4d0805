/*
 * Forwards Picasso success and error events to a callback held only weakly, so this wrapper never
 * keeps that callback alive.
 */
package com.obdaro.android.ui.components.picasso;

import com.squareup.picasso.Callback;

import java.lang.ref.WeakReference;

public class WeakCallback implements Callback {
  private final WeakReference<Callback> callbackRef;

  public WeakCallback(Callback realCallback) {
    callbackRef = new WeakReference<Callback>(realCallback);
  }

  @Override
  public void onSuccess() {
    // Read the reference once into a local, since it can be cleared between a null check and the
    // call.
    final Callback realCallback = callbackRef.get();
    if (realCallback != null) {
      realCallback.onSuccess();
    }
  }

  @Override
  public void onError(Exception e) {
    final Callback realCallback = callbackRef.get();
    if (realCallback != null) {
      realCallback.onError(e);
    }
  }
}
