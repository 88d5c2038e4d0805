package com.obdaro.android.tools.rx;

import java.lang.ref.WeakReference;

import rx.SingleSubscriber;

/**
 * Forwards a single's result to a receiver together with a key, which is held weakly: once the key
 * is collected, the result is dropped (see {@link KeyedObserver}).
 *
 * @param <R> the key
 * @param <T> the type of the result
 */
public final class KeyedSingleSubscriber<R, T> extends SingleSubscriber<T> {
  public interface Receiver<R, T> {
    void onSuccess(R key, T value);

    void onError(R key, Throwable throwable);
  }

  private final Receiver<R, T> receiver;
  private final WeakReference<R> keyRef;

  private KeyedSingleSubscriber(Receiver<R, T> receiver, R key) {
    this.receiver = receiver;
    this.keyRef = new WeakReference<>(key);
  }

  public static <R, T> KeyedSingleSubscriber<R, T> create(Receiver<R, T> receiver, R key) {
    return new KeyedSingleSubscriber<>(receiver, key);
  }

  @Override
  public void onSuccess(T value) {
    final R key = keyRef.get();
    if (key != null) {
      receiver.onSuccess(key, value);
    }
  }

  @Override
  public void onError(Throwable error) {
    final R key = keyRef.get();
    if (key != null) {
      receiver.onError(key, error);
    }
  }
}
