/*
 * Builds a deferred loading step that starts a new MLNSession when it is subscribed. call creates
 * the session from the weakly held context, records a loading-screen view event on it, and also
 * sends that event through TrackEventUseCase. It then emits a single LoadingResult timed from the
 * start of call.
 */
package com.obdaro.android.domain.loading;

import android.content.Context;

import com.obdaro.android.domain.analytics.CustomEventDataMapper;
import com.obdaro.android.domain.analytics.TrackEventUseCase;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.ui.utils.ElapsedTime;
import com.google.common.base.Preconditions;

import java.lang.ref.WeakReference;

import rx.Observable;
import rx.functions.Func0;

import timber.log.Timber;

public class StartSessionLoader implements Func0<Observable<LoadingResult>> {
    public static final String TAG = "StartSessionLoader";

    public static Observable<LoadingResult> create(Context context) {
        return Observable.defer(new StartSessionLoader(context));
    }

    private final WeakReference<Context> wContext;

    private StartSessionLoader(Context context) {
        this.wContext = new WeakReference<>(context);
    }

    @Override
    public Observable<LoadingResult> call() {
        Context context = wContext.get();
        // The context is held weakly, so it may have been cleared by the time the deferred call
        // runs. This check then throws NullPointerException, which Observable.defer delivers as an
        // error instead of starting a session.
        Preconditions.checkNotNull(context, "Unable to start a session from a null context");

        final long startMs = ElapsedTime.INSTANCE.getTime();
        Timber.d("Creating a new sessions at " + startMs);
        MLNSession session = MLNSession.getNewInstance(context);
        session.recordEvent(session.getEventFactory().createLoadingScreenViewEvent());

        // The same loading-screen view is reported twice, once on the session and once through
        // TrackEventUseCase with data from CustomEventDataMapper.
        new TrackEventUseCase().invoke(CustomEventDataMapper.INSTANCE.mapLoadingScreenViewEvent());

        return Observable.just(new LoadingResult(TAG, startMs));
    }
}
