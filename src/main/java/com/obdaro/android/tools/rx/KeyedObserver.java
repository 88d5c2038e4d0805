package com.obdaro.android.tools.rx;

import java.lang.ref.WeakReference;

import rx.Observer;

/**
 * Forwards an observable's events to a receiver together with a key, which is held weakly: once
 * the key is collected, the events are dropped. A long-lived stream thus keeps neither the key
 * (e.g. a view) nor its owner alive.
 *
 * @param <R> the key
 * @param <T> the type of the values observed
 */
public final class KeyedObserver<R, T> implements Observer<T> {
  public interface Receiver<R, T> {
    void onCompleted(R key);

    void onError(R key, Throwable e);

    void onNext(R key, T value);
  }

  private final Receiver<R, T> receiver;
  private final WeakReference<R> keyRef;

  private KeyedObserver(Receiver<R, T> receiver, R key) {
    this.receiver = receiver;
    this.keyRef = new WeakReference<>(key);
  }

  public static <R, T> KeyedObserver<R, T> create(Receiver<R, T> receiver, R key) {
    return new KeyedObserver<>(receiver, key);
  }

  @Override
  public void onCompleted() {
    final R key = keyRef.get();
    if (key != null) {
      receiver.onCompleted(key);
    }
  }

  @Override
  public void onError(Throwable e) {
    final R key = keyRef.get();
    if (key != null) {
      receiver.onError(key, e);
    }
  }

  @Override
  public void onNext(T value) {
    final R key = keyRef.get();
    if (key != null) {
      receiver.onNext(key, value);
    }
  }
}
