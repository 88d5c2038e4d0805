package com.obdaro.android.ui.application

import android.app.Application
import com.obdaro.android.domain.analytics.TrackEventUseCase
import com.obdaro.android.domain.loading.GetTesterProxyUseCase
import com.obdaro.android.mln.BuildConfig
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.mln.session.sentry.SenTree
import com.obdaro.android.ui.utils.log.CustomLogPrinter
import com.obdaro.mlndata.network.OkNetwork
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import javax.inject.Inject
import okhttp3.OkHttpClient
import timber.log.Timber

/**
 * Sets up the process-wide state before any screen runs: logging, [AppStateManager], the HTTP
 * client and network service (through the tester's proxy when one is set), the first
 * [MLNSession], the "push" Firebase app and the analytics repository.
 */
class MobileLocalNewsInitializer @Inject constructor(
    private val getTesterProxyUseCase: GetTesterProxyUseCase
) {

    fun initialize(app: Application) {
        if (BuildConfig.DEBUG) Timber.plant(Timber.DebugTree())
        Timber.plant(SenTree())
        CustomLogPrinter.logAppInitialization()

        AppStateManager.init(app)

        val httpClient = OkHttpClient.Builder()
            .proxy(getTesterProxyUseCase(app))
            .build()
        AppStateManager.httpClient = httpClient
        AppStateManager.networkService = OkNetwork(httpClient)

        // Compliance reads the existing session before the session loader makes a new one.
        MLNSession.getNewInstance(app)

        // PushUtils.getToken reads the instance id of this named app; without its options the
        // token is simply absent.
        FirebaseOptions.fromResource(app)?.let { FirebaseApp.initializeApp(app, it, "push") }

        TrackEventUseCase().repositorySetup(app)
    }
}
