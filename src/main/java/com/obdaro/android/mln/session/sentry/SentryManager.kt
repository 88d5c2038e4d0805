package com.obdaro.android.mln.session.sentry

import io.sentry.DefaultSentryClientFactory
import io.sentry.Sentry
import io.sentry.SentryClient
import io.sentry.context.ContextManager
import io.sentry.context.SingletonContextManager
import io.sentry.dsn.Dsn
import io.sentry.event.Breadcrumb

/**
 * The app's crash reporting. The client is made on first use; its DSN comes from Sentry's own
 * configuration (sentry.properties, the sentry.dsn property or SENTRY_DSN), and without one
 * Sentry keeps breadcrumbs and tags but sends nothing. It reports uncaught exceptions with the
 * breadcrumbs recorded before them.
 */
object SentryManager {

    /**
     * One context for the whole app, so breadcrumbs and tags from any thread go with a crash on
     * any other.
     */
    private val client: SentryClient by lazy {
        Sentry.init(object : DefaultSentryClientFactory() {
            override fun getContextManager(dsn: Dsn): ContextManager = SingletonContextManager()
        })
    }

    /**
     * Tags every later report with the app and session.
     */
    fun configure(appId: String, sessionId: String) {
        client.context.addTag("app_id", appId)
        client.context.addTag("session_id", sessionId)
    }

    fun addBreadcrumb(breadcrumb: Breadcrumb) {
        client.context.recordBreadcrumb(breadcrumb)
    }
}
