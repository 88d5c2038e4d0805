/*
 * Injects ads into a RecyclerView stream by merging ad-state updates from an AdStateMachine with
 * adapter positions reported as view holders attach. Both streams feed one main-thread scan that
 * folds them into an AdModel, and each step may emit a ViewAction. handleAction carries out each
 * action on the mutable adapter: it requests the next ad, inserts a filled ad at a free position,
 * or passes placeholder ads to the optional tracking hook. The scan's model and the state machine
 * are the state shared across events, and both error and completion end the machine.
 */
package com.obdaro.android.ui.ads.utils

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import com.obdaro.android.data.ads.mediation.AdMediator
import com.obdaro.android.data.ads.mediation.AdResponse
import com.obdaro.android.data.ads.mediation.nativo.NativoAdNetwork
import com.obdaro.android.data.ads.mediation.nativo.NativoAdRequest
import com.obdaro.android.data.ads.networks.nativo.stream.NativoTrackingHook
import com.obdaro.android.ui.ads.utils.AdStateMachine.AdState
import com.obdaro.android.ui.ads.utils.AdStateMachine.AdState.Filled
import com.obdaro.android.ui.ads.utils.AdStateMachine.AdState.Idle
import com.obdaro.android.ui.ads.utils.AdStateMachine.AdState.Placeholder
import com.obdaro.android.ui.ads.utils.AdStateMachine.AdState.Requesting
import com.google.common.base.MoreObjects
import com.ixrotor.android.mln.kotlin.extensions.allViews
import com.ixrotor.android.mln.streams.adapter.StreamAdapter
import com.ixrotor.android.mln.streams.adapter.StreamData
import com.ixrotor.android.mln.streams.adapter.StreamData.Guardable
import com.ixrotor.android.mln.streams.util.StreamDataUtils
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import timber.log.Timber

internal object StreamAdInjector {

    /**
     * Sets up the logic and temporary caching required to correctly inject ad content into
     * a stream.
     *
     * The [RecyclerView] to be processed must have a [StreamAdapter.Mutable] adapter.
     *
     * This allows a mechanism to ensure that the processed ads do not join guarded streams.
     *
     * In order to avoid placing multiple ads in the same available slot, an ad model is cached while
     * no positions are available.
     */
    fun inject(
        adRequester: AdMediator<AdResponse.Stream>,
        recyclerView: RecyclerView,
        adPlacer: AdPlacer
    ): Subscription {
        // checkNotNull throws IllegalStateException with this message when the adapter is missing
        // or is not a StreamAdapter.Mutable, so injection fails before anything is subscribed.
        val adapter = checkNotNull(recyclerView.adapter as? StreamAdapter.Mutable) {
            "Unable to inject ads into a RecyclerView without a StreamAdapter.Mutable adapter"
        }

        // The tracking hook is created and added to the adapter only when requiresTracker returns
        // true; otherwise it stays null, and every later trackAd call is skipped through the safe
        // call.
        val context = recyclerView.context
        // if Nativo tracker is required, then set up
        val nativoTracker = NativoAdNetwork.requiresTracker(adRequester)
            .takeIf { it }
            ?.let { NativoTrackingHook(recyclerView) }
            ?.also { adapter.addHook(it) }

        // Each inject call owns its own state machine, which the subscriber below ends on error or
        // completion.
        val adStateMachine = AdStateMachine(adRequester)

        Timber.d(
            "Injecting ads for %s with first = %s and minimum spacing = %s",
            adRequester.targeting.subcategoryName,
            adPlacer.initial,
            adPlacer.minSpacing
        )

        // determine highest visible position;
        val visiblePosition = recyclerView.allViews()
            .fold(initial = 0) { processed, next ->
                processed.coerceAtLeast(recyclerView.getChildViewHolder(next).adapterPosition)
            }

        // Wraps each ad state so the scan can tell ad events apart from position events after the
        // merge.
        val adUpdates = adStateMachine.observe().map { Inputs.AdUpdate(it) }

        // whenever user scrolls (that includes setup), check if new ad position available
        val placementUpdates = OnViewHolderAttached.observe(recyclerView)
            .map { it.adapterPosition }
            .startWith(visiblePosition)
            .distinctUntilChanged()
            .publish { scrolling ->
                Observable.merge(
                    scrolling.compose(adPlacer).map { Inputs.PlacementUpdate(it) },
                    scrolling.map { Inputs.ScrollUpdate(it) }
                )
            }

        // observeOn moves the scan and handleAction onto the main thread, so model updates and
        // adapter mutations happen there. The seed model is emitted first with a NoOp action and
        // is dropped by the filter.
        return Observable.merge(adUpdates, placementUpdates)
            .observeOn(AndroidSchedulers.mainThread())
            .scan(
                AdModel(
                    adState = Idle,
                    position = null,
                    action = ViewAction.NoOp,
                    placeholderList = ArrayList()
                )
            ) { prev, next ->
                val cleared = prev.copy(action = ViewAction.NoOp)
                // Every step starts from a copy whose action is NoOp, so an action is emitted for
                // one event only and is never repeated by the next event.
                return@scan when (next) {
                    is Inputs.AdUpdate -> cleared.withAdState(next.adState)

                    is Inputs.PlacementUpdate -> cleared.withPosition(next.position)

                    is Inputs.ScrollUpdate -> cleared.afterScroll()

                }
            }
            .map { it.action }
            .filter { it !is ViewAction.NoOp }
            .subscribe(
                { action -> handleAction(adStateMachine, context, adapter, nativoTracker, action) },
                {
                    // After an error the subscription is terminated, so no further ads are placed
                    // until inject is called again.
                    Timber.e(
                        it,
                        "Failure while attempting to inject ads into stream.  Stream ads will be disabled until next injection"
                    )
                    adStateMachine.end()
                },
                {
                    Timber.v("StreamAdInjection control chain completed")
                    // Completion ends the state machine the same way an error does, which releases
                    // it with the chain.
                    adStateMachine.end()
                }
            )
    }

    /**
     * Events the scan folds into AdModel; ScrollUpdate carries the attached position, but
     * afterScroll does not read it.
     */
    private sealed class Inputs {
        data class AdUpdate(val adState: AdState) : Inputs()
        data class PlacementUpdate(val position: Int) : Inputs()
        data class ScrollUpdate(val binding: Int) : Inputs()
    }

    /**
     * Actions produced by the scan for handleAction; NoOp is filtered out before it reaches the
     * subscriber.
     */
    private sealed class ViewAction {
        object NoOp : ViewAction()
        object RequestAd : ViewAction()
        data class TrackAds(val position: Int, val ads: List<AdResponse.Stream>) : ViewAction()
        data class PlaceAndRequestAd(
            val position: Int,
            val ad: AdResponse.Stream,
            val placeholders: List<AdResponse.Stream>
        ) : ViewAction()

        /**
         * NoOp and RequestAd have no generated toString, so toStringHelper prints them by class
         * name, as in the ignoring log in handleAction.
         */
        override fun toString(): String =
            when (this) {
                is PlaceAndRequestAd -> super.toString()
                else -> MoreObjects.toStringHelper(this).toString()
            }
    }

    /**
     * placeholderList is shallow-copied by copy, so copies share the same list until a branch
     * below hands it off and replaces it with a new ArrayList.
     */
    private data class AdModel(
        val adState: AdState,
        val position: Int?,
        val action: ViewAction,
        val placeholderList: MutableList<AdResponse.Stream>
    ) {
        /**
         * Combines a new ad state with the stored position. For example, with position 7 stored
         * and a Filled ad arriving, the result is PlaceAndRequestAd at 7 with the position
         * cleared. Otherwise only the state is recorded.
         */
        fun withAdState(state: AdState) = copyWithPlacement(state, position) ?: copy(adState = state)
        /**
         * A new position either places an ad already Filled or replaces any earlier stored
         * position.
         */
        fun withPosition(position: Int) =
            copyWithPlacement(adState, position) ?: copy(position = position)

        /**
         * Only an Idle model starts a request. Moving to Requesting keeps later scrolls from
         * requesting again while an ad is pending.
         */
        fun afterScroll(): AdModel =
            if (adState == Idle) copy(adState = Requesting, action = ViewAction.RequestAd) else this

        /**
         * Returns a copy with the state of the model changed as if both a placement
         * position and an ad state are available, or null if nothing changes.
         */
        private fun copyWithPlacement(state: AdState?, placement: Int?) =
            when {
                // A filled ad with a position is placed there. Clearing the position stops a
                // second ad from taking the same slot, and the pending placeholders travel with
                // the action.
                state is Filled && placement != null -> {
                    copy(
                        adState = Requesting,
                        position = null,
                        action = ViewAction.PlaceAndRequestAd(
                            placement,
                            state.ad,
                            placeholderList
                        ),
                        placeholderList = ArrayList()
                    )
                }
                // A placeholder with a position is appended and tracked at once, and the model
                // starts a new list because the old one now belongs to the action.
                state is Placeholder && placement != null -> {
                    placeholderList.add(state.ad)

                    copy(
                        action = ViewAction.TrackAds(placement, placeholderList),
                        placeholderList = ArrayList()
                    )
                }
                // Without a position, the placeholder is kept in the list until a position or a
                // filled ad arrives.
                state is Placeholder -> {
                    placeholderList.add(state.ad)
                    copy(placeholderList = placeholderList)
                }
                else -> null
            }
    }

    /**
     * Runs one action on the main thread and is the only place where the adapter or the state
     * machine is driven from the scan.
     */
    private fun handleAction(
        machine: AdStateMachine,
        context: Context,
        adapter: StreamAdapter.Mutable,
        nativoTracker: NativoTrackingHook?,
        action: ViewAction
    ) {
        when (action) {
            is ViewAction.RequestAd -> machine.requestAd(context)
            is ViewAction.PlaceAndRequestAd -> {
                // Placeholders are tracked before the ad is inserted, so getItemId reads the item
                // at the position before the insertion shifts it down.
                if (action.placeholders.isNotEmpty()) {
                    setupPlaceholders(
                        action.placeholders,
                        adapter,
                        action.position,
                        nativoTracker
                    )
                }

                placeAd(
                    adapter,
                    action.position,
                    action.ad,
                    nativoTracker
                )

                // Asks for the next ad, which matches the Requesting state the scan set when it
                // emitted this action.
                machine.requestAd(context)
            }
            is ViewAction.TrackAds ->
                setupPlaceholders(
                    action.ads,
                    adapter,
                    action.position,
                    nativoTracker
                )
            else -> Timber.e("ignoring action: $action")
        }
    }

    /**
     * Sets up placeholder ads for tracking through the Nativo tracker.
     */
    private fun setupPlaceholders(
        placeholders: List<AdResponse.Stream>,
        adapter: StreamAdapter.Mutable,
        position: Int,
        nativoTracker: NativoTrackingHook?
    ) {
        // Each placeholder is bounds-checked on its own. Only PlaceholderResponse entries are
        // tracked, all against the same item id, and the Long id is truncated to Int.
        placeholders.forEach { placeholder ->
            if (position >= 0 && position < adapter.itemCount) {
                if (placeholder is NativoAdRequest.PlaceholderResponse) {
                    Timber.d("Setting nativo tracker from placeholder at index:$position")
                    nativoTracker?.trackAd(
                        adapter.getItemId(position).toInt(),
                        placeholder.adResponse.nativoAd
                    )
                } else {
                    Timber.w("Unexpected Placeholder ad type:${placeholder.javaClass.simpleName}. Ignoring.")
                }
            } else {
                Timber.d(
                    "Ignoring placeholder request at %d outside of adapter size %d",
                    position,
                    adapter.itemCount
                )
            }
        }
    }

    /**
     * Performs placement process for an ad.
     *
     * If the position at [position] is a Guarded period, then the placement is ignored.
     * Positions outside of the [adapter] are ignored as well.
     */
    private fun placeAd(
        adapter: StreamAdapter.Mutable,
        position: Int,
        ad: AdResponse.Stream,
        nativoTracker: NativoTrackingHook?
    ) {
        // Out-of-range positions, including any position on an empty adapter, are logged and
        // dropped with no insertion.
        if (position >= 0 && position < adapter.itemCount) {
            when {
                // The guard check runs before any type check, so a guarded slot gets neither an
                // insertion nor tracking.
                isPositionGuarded(adapter, position) -> {
                    Timber.d("Ignoring placement request because insertion point is guarded")
                }
                ad is NativoAdRequest.Response -> ad.let {

                    if (it.nativoAd.isAdContentAvailable()) {
                        insertAd(adapter, position, it.getStreamData(wideLayout = true))
                    } else {
                        Timber.i("Skipping nativo ad placement because ad contains no content")
                    }
                    // Tracking runs even when no content was inserted. After an insert the id
                    // belongs to the new ad row; otherwise it belongs to the existing item at that
                    // position.
                    nativoTracker?.trackAd(adapter.getItemId(position).toInt(), it.nativoAd)
                }
                else -> {
                    insertAd(adapter, position, ad.getStreamData(wideLayout = true))
                }
            }

        } else {
            Timber.d(
                "Ignoring placement request to %d outside of adapter size %d",
                position,
                adapter.itemCount
            )
        }
    }

    /**
     * Inserts [StreamData] into the stream using a [StreamAdapter.Mutable].
     */
    private fun insertAd(adapter: StreamAdapter.Mutable, position: Int, ad: StreamData) {
        Timber.i("Placing ad at position %d : %s", position, ad.javaClass.canonicalName)
        // The data is added before notifyItemInserted, so the RecyclerView sees the new row when
        // it rebinds.
        adapter.addData(position, ad)
        adapter.notifyItemInserted(position)
    }

    /**
     * Returns true if [position] would cause a guarded stream period to be broken.
     *
     * The position is guarded if the item at [position] guards its previous neighbour
     * or the item before it guards its next neighbour.
     */
    private fun isPositionGuarded(adapter: StreamAdapter, position: Int): Boolean {
        // At position 0 the previous lookup uses -1, which getStreamData turns into null, so only
        // the item at 0 is checked for guarding.
        val subsequentItem = adapter.getStreamData(position)
        val previousItem = adapter.getStreamData(position - 1)

        return subsequentItem?.let { StreamDataUtils.getGuardingDirection(it) } == Guardable.Direction.PREVIOUS ||
            previousItem?.let { StreamDataUtils.getGuardingDirection(it) } == Guardable.Direction.NEXT
    }

    /**
     * Gets placed [StreamData] from [this] adapter or null if [position] isn't valid.
     */
    private fun StreamAdapter.getStreamData(position: Int) =
        if (itemCount > 0 && position >= 0 && position <= itemCount) getCell(position).data else null
}
