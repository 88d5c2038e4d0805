package com.obdaro.android.tools.rx;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/**
 * An event bus: every value sent reaches the observers subscribed at that moment. Values may be
 * sent from any thread.
 *
 * @param <T> the type of the values sent
 */
public final class RxBus<T> {
  private final String key;
  private final Subject<T, T> subject;

  private RxBus(String key, Subject<T, T> subject) {
    this.key = key;
    this.subject = new SerializedSubject<>(subject);
  }

  /**
   * A new bus that keeps nothing for later subscribers. The key names it in logs.
   */
  public static <T> RxBus<T> publishBus(String key) {
    return new RxBus<>(key, PublishSubject.<T>create());
  }

  public void send(T value) {
    subject.onNext(value);
  }

  public Observable<T> asObservable() {
    return subject.asObservable();
  }

  @Override
  public String toString() {
    return "RxBus(" + key + ")";
  }
}
