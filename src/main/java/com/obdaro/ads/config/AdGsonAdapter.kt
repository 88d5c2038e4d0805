/*
 * Turns ad configuration JSON into an AdConfiguration, recording problems as issues instead of
 * failing. Gson first maps the JSON to AdConfigData. Header networks, ad networks and placements
 * are then parsed in that order, because ad networks are resolved against the header network map
 * and placements against the ad network map. Every phase copy of ParseState writes to one issues
 * list, so all recorded issues reach the result. adapt registers this deserializer on a
 * GsonBuilder.
 */
package com.obdaro.ads.config

import com.obdaro.ads.config.constants.ContextId
import com.obdaro.ads.config.constants.PlacementId
import com.obdaro.ads.config.data.AdConfigData
import com.obdaro.ads.config.data.filterNotNullEntries
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class AdGsonAdapter : JsonDeserializer<AdConfiguration> {

    companion object {
        @JvmStatic
        fun adapt(builder: GsonBuilder): GsonBuilder = builder
            .registerTypeAdapter(AdConfiguration::class.java, AdGsonAdapter())
    }

    // The issues list is shared between all copies of a state.
    data class ParseState(
        val context: JsonDeserializationContext,
        val phase: ParseIssue.Phase = ParseIssue.Phase.Init,
        internal val issues: MutableList<ParseIssue> = mutableListOf()
    ) {
        /**
         * Tags the issue with this copy's phase, so which copy is called decides where the issue
         * is reported.
         */
        fun addIssue(
            reason: ParseIssue.Reason,
            data: Any? = null,
            cause: Throwable? = null
        ) {
            issues.add(
                ParseIssue(
                    reason,
                    phase,
                    data,
                    cause
                )
            )
        }

        fun addIssue(error: ParseIssue.Error) {
            issues.add(ParseIssue(error.reason, phase, error.data, error.cause))
        }

        fun addIssue(throwable: Throwable, data: Any? = null) {
            issues.add(
                ParseIssue(
                    ParseIssue.Reason.UNEXPECTED_EXCEPTION,
                    phase,
                    data,
                    throwable
                )
            )
        }
    }

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): AdConfiguration {

        var state =
            ParseState(context)
        val source = context.deserialize<AdConfigData>(json, AdConfigData::class.java)

        state = state.copy(phase = ParseIssue.Phase.HeaderNetwork)
        // Entries whose parse returns null are dropped, and associateBy keeps the last entry when
        // two share an id.
        val networks = source.headerNetworks?.asSequence()
            ?.mapNotNull {
                it.parse(
                    state
                )
            }
            ?.associateBy(HeaderNetworkConfig::id)
            .orEmpty()

        state = state.copy(phase = ParseIssue.Phase.AdNetwork)
        // A missing list becomes an empty sequence, and each network is parsed against the header
        // network map built above.
        val adNetworks = source.networks
            ?.asSequence()
            .orEmpty()
            .mapNotNull { it.parse(state, networks) }
            .associateBy(AdNetworkConfig::id)

        state = state.copy(phase = ParseIssue.Phase.Placement())
        val placements =
            source.placements
                ?.asSequence()
                ?.filterNotNullEntries()
                ?.mapNotNull { (contextIdText, placement) ->

                    val ctxId = ContextId.parse(contextIdText)
                    // An unreadable context key is logged, and its whole group of placements is
                    // skipped.
                    if (ctxId == null) {
                        state.addIssue(ParseIssue.Reason.PLACEMENT_INVALID_CONTEXT_ID, contextIdText)
                        return@mapNotNull null
                    }
                    // Because state is reassigned, later issues in this context carry the parsed
                    // context id, including the empty-context issue.
                    state = state.copy(phase = ParseIssue.Phase.Placement(ctxId))

                    placement
                        .asSequence()
                        .filterNotNullEntries()
                        .mapNotNull { (placementId, placement) ->
                            val pid = PlacementId.parse(placementId)
                            if (pid == null) {
                                state.addIssue(ParseIssue.Reason.PLACEMENT_INVALID_PLACEMENT_ID, placementId)
                                return@mapNotNull null
                            }
                            // Each placement gets a copy holding both ids, so issues from
                            // createConfig name the exact placement.
                            val childState =
                                state.copy(phase = ParseIssue.Phase.Placement(ctxId, pid))
                            placement.createConfig(
                                childState,
                                pid,
                                adNetworks
                            )?.let { config -> pid to config }
                        }
                        .toMap()
                        .let { cfg -> ctxId to cfg }
                        .takeIf { it.second.isNotEmpty() }
                        ?: state.addIssue(ParseIssue.Reason.PLACEMENT_EMPTY_CONTEXT_CONFIG)
                            .let { null }
                }
                ?.toMap()
                .orEmpty()

        return AdConfiguration(
            headerNetworks = networks,
            adNetworks = adNetworks,
            placements = placements,
            issues = ArrayList(state.issues)
        )
    }
}
