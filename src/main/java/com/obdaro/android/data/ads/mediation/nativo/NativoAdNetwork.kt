/*
 * Connects the Nativo SDK to ad mediation as a stream-only network. Factory initialises the SDK
 * with the application context and casts the generic config to the Nativo config; the network then
 * builds a NativoAdRequest for the CATEGORY context and returns null for every other context id.
 * The companion wraps the SDK's developer-log switch and reports whether a mediator's waterfall
 * contains any Nativo request.
 */
package com.obdaro.android.data.ads.mediation.nativo

import android.content.Context
import com.obdaro.ads.config.AdNetworkConfig
import com.obdaro.ads.config.AdNetworkParameter
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.android.data.ads.headerbid.HeaderNetwork
import com.obdaro.android.data.ads.mediation.AdManager
import com.obdaro.android.data.ads.mediation.AdMediator
import com.obdaro.android.data.ads.mediation.AdNetwork
import com.obdaro.android.data.ads.mediation.AdRequest
import com.google.common.base.MoreObjects
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import net.nativo.sdk.NativoSDK
import net.nativo.sdk.ntvutils.NtvAppSettings

class NativoAdNetwork(val config: AdNetworkConfig.Nativo) : AdNetwork.Stream {
    override fun createStreamRequest(contextId: ContextId, param: AdNetworkParameter?): AdRequest.Stream? {
        return when (contextId){
            // Section URLs and timeout are passed straight from config; a null result means this
            // network offers no request for that context.
            ContextId.CATEGORY -> NativoAdRequest(config.sectionUrls, config.timeOut)
            else -> null
        }
    }

    override fun toString(): String {
        return MoreObjects.toStringHelper(this)
                .add("config", config)
                .toString()
    }

    class Factory(context: Context) : AdManager.NetworkFactory {

        /**
         * The application context is taken, so the factory does not keep whichever Activity or
         * other context was passed in.
         */
        private val contextRef by WeakRef(context.applicationContext)

        override fun createNetwork(networkConfig: AdNetworkConfig, headerNetworks: Map<String, HeaderNetwork>): AdNetwork {
            // If the reference has been cleared, creation fails instead of initialising the SDK
            // without a context.
            val context = contextRef ?: throw IllegalStateException("Unable to initialize Nativo network after context has been GCed")
            // The SDK is initialised on every createNetwork call, before the network object
            // exists.
            NativoSDK.getInstance().init(context)
            // A config of any other type is treated as an error rather than yielding a null
            // network.
            return NativoAdNetwork(networkConfig as? AdNetworkConfig.Nativo ?: throw IllegalStateException("Unable to create nativo network from config $networkConfig"))
        }

    }

    companion object {

        var isLoggingEnabled: Boolean
        get() {
            return NtvAppSettings.getInstance().isDevLogsEnabled
        }
        set(value) {
            // enableDevLogs is called only when the value changes, so repeated sets with the same
            // value do nothing.
            if (NtvAppSettings.getInstance().isDevLogsEnabled != value) {
                NtvAppSettings.getInstance().enableDevLogs(value)
            }
        }

        /**
         * True if at least one entry in the waterfall is a NativoAdRequest; an empty waterfall
         * gives false.
         */
        fun requiresTracker(requester: AdMediator<*>): Boolean = requester.waterfall.any { it is NativoAdRequest }

    }

}
