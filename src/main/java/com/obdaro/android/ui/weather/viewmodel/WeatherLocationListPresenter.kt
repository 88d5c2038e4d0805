/*
 * Drives the weather location list. It picks which single tutorial card to show, builds the list
 * from the tracked weather subscriptions, and applies remove, move, accept and dismiss requests
 * from the stream router along with location permission results. Shared state is the ViewOptions
 * flags, the channel manager obtained from pushManager, and the active channel in weatherState.
 * attach must be called for view updates to arrive. After detach, actions still change the channel
 * manager, options and weather state, but the view is skipped.
 */
package com.obdaro.android.ui.weather.viewmodel

import com.obdaro.android.data.weather.CurrentWeatherState
import com.obdaro.android.mln.application.permission.PermissionManager
import com.obdaro.android.ui.weather.model.TutorialStreamData
import com.obdaro.android.ui.weather.model.WeatherLocationStreamData
import com.obdaro.mlndata.channels.PushManager
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.streams.adapter.StreamData
import com.ixrotor.android.mln.streams.adapter.StreamRouter
import timber.log.Timber

class WeatherLocationListPresenter(
        private val isWxPushEnabled: Boolean,
        private val pushManager: PushManager,
        private val weatherState: CurrentWeatherState,
        private val options: ViewOptions,
        permissionManager: PermissionManager
) : StreamRouter.Remover, StreamRouter.Mover, StreamRouter.Acceptor, PermissionManager.OnPermissionStatusListener {

    private val channelManager
        get() = pushManager.weatherManager
    private val permissionManager by WeakRef(permissionManager)
    private var viewRef by WeakRef<View?>(null)

    fun attach(view: View) {
        viewRef = view
        // A missing permission manager is treated as DENIED, so the location tutorial can still
        // appear when its option is on.
        val status = permissionManager?.getPermissionStatus(PermissionManager.Permission.LOCATION)
                ?: PermissionManager.Permission.Status.DENIED
        // Only one tutorial is shown, and location takes priority. For example, shouldShowLocation
        // true with status UNASKED shows REQUEST_LOCATION even when alerts would also qualify.
        when {
            // Ask for permissions before checking about push.
            options.shouldShowLocation && status in listOf(PermissionManager.Permission.Status.UNASKED, PermissionManager.Permission.Status.DENIED) -> view.setTutorial(TutorialStreamData.REQUEST_LOCATION)
            isWxPushEnabled && options.shouldShowAlert -> view.setTutorial(TutorialStreamData.INFORM_ALERTS)
            else -> view.setTutorial(null)
        }

        // Each tracked subscription becomes a Managed entry, in the manager's order, carrying the
        // weather push flag.
        view.setWeatherLocations(channelManager.allSubscriptions.map {
            WeatherLocationStreamData.Managed(
                    it.channel.id,
                    isWxPushEnabled
            )
        })
    }

    fun detach() {
        viewRef = null
    }

    fun addChannel(channel: WeatherContentChannel) {

        val data = WeatherLocationStreamData.Managed(channel.id, isWxPushEnabled)

        // Only untracked channels are added. Push is on only if global push, weather push and the
        // channel's own push are all true, so any single false disables it.
        if (!channelManager.isTrackingChannel(channel.id)) {
            channelManager.addChannel(
                    channel,
                    pushManager.isPushEnabled() and isWxPushEnabled and channel.isPushEnabled()
            )
            weatherState.setChannelToActive(channel)
            viewRef?.addLocation(data)
        }

        // Both new and already tracked channels end up active and focused. For a new channel,
        // setChannelToActive runs twice.
        weatherState.setChannelToActive(channel)
        viewRef?.focusLocation(data)
    }

    override fun removeData(data: StreamData) {
        when {
            data == TutorialStreamData.REQUEST_LOCATION -> {
                options.shouldShowLocation = false
                viewRef?.setTutorial(null)
            }
            data == TutorialStreamData.INFORM_ALERTS -> {
                options.shouldShowAlert = false
                viewRef?.setTutorial(null)
            }
            // Static entries refuse removal with an exception instead of being ignored.
            data is WeatherLocationStreamData.Static -> throw IllegalStateException("The Nearby location should never be removed")
            data is WeatherLocationStreamData.Managed -> {

                channelManager.removeChannel(data.channelId)
                viewRef?.removeLocation(data)
                // If the removed channel was the user's active choice, activation falls back to
                // the resolved location channel, so the active id never points at an untracked
                // channel.
                if (weatherState.userActivatedChannelId.orNull() == data.channelId) {
                    weatherState.activateResolvedLocationChannel()
                }
            }
        }
    }

    override fun moveData(source: StreamData, target: StreamData) {
        // Non-Managed data, such as tutorials or Static entries, fails these casts with
        // ClassCastException.
        val from = source as WeatherLocationStreamData.Managed
        val onto = target as WeatherLocationStreamData.Managed
        require(channelManager.isTrackingChannel(from.channelId)) {
            "Channel ${from.channelId} is not being tracked in $channelManager"
        }
        // indexOf returns -1 for an untracked target, which is turned into an exception. The
        // source moves to the target's current index.
        val targetPosition = channelManager.indexOf(onto.channelId)
                .takeIf { it > -1 }
                ?: throw IllegalStateException("Channel ${onto.channelId} is not being tracked in $channelManager")

        channelManager.moveChannel(from.channelId, targetPosition)

        viewRef?.moveLocations(from, onto)
    }

    override fun acceptData(data: StreamData) {
        // A local copy makes the null check and the later use see the same value, since the
        // delegate may return null on a later read.
        val permissionManager = permissionManager
        if (permissionManager == null) {
            Timber.w(Throwable(), "Attempting to request permission after context was cleaned up")
            return
        }
        when (data) {
            // Skips a second request while this listener already has one pending. The outcome
            // arrives in onPermissionStatus.
            TutorialStreamData.REQUEST_LOCATION -> permissionManager
                    .takeIf { !it.isRequesting(this) }
                    ?.apply {
                        requestPermission(PermissionManager.Permission.LOCATION, this@WeatherLocationListPresenter)
                    }
            // Accepting the alerts card only hides it permanently. Nothing about push changes
            // here.
            TutorialStreamData.INFORM_ALERTS -> {
                options.shouldShowAlert = false
                viewRef?.setTutorial(null)
            }
            else -> throw IllegalArgumentException("Unable to accept anything other than TutorialStreamData")
        }
    }

    override fun dismissData(data: StreamData) {
        when (data) {
            TutorialStreamData.REQUEST_LOCATION -> {
                // The guard clears the flag and the card once. A repeated dismiss does not call
                // setTutorial again.
                if (options.shouldShowLocation) {
                    options.shouldShowLocation = false
                    viewRef?.setTutorial(null)
                }
            }
            TutorialStreamData.INFORM_ALERTS -> {
                if (options.shouldShowAlert) {
                    options.shouldShowAlert = false
                    viewRef?.setTutorial(null)
                }
            }
            else -> throw IllegalArgumentException("Unable to dismiss anything other than TutorialStreamData")
        }
    }

    override fun onPermissionStatus(permission: PermissionManager.Permission, status: PermissionManager.Permission.Status) {
        if (permission != PermissionManager.Permission.LOCATION) {
            throw IllegalArgumentException("Permission status was updated for an unknown permission type $permission")
        }

        // Any result, granted or not, hides the location card for good. The alerts card is only
        // considered again on the next attach.
        options.shouldShowLocation = false
        viewRef?.setTutorial(null)

        if (status == PermissionManager.Permission.Status.GRANTED) {
            viewRef?.updateResolvedLocation()
        }
    }

    /**
     * Read by attach to choose the tutorial and cleared by the actions here, so the implementer
     * decides how long a hidden card stays hidden.
     */
    interface ViewOptions {
        var shouldShowAlert: Boolean
        var shouldShowLocation: Boolean
    }

    interface View {
        fun setWeatherLocations(locations: List<WeatherLocationStreamData>)
        fun setTutorial(tutorial: TutorialStreamData?)

        fun addLocation(location: WeatherLocationStreamData)
        fun removeLocation(victim: WeatherLocationStreamData)
        fun moveLocations(source: WeatherLocationStreamData, onto: WeatherLocationStreamData)
        fun focusLocation(data: WeatherLocationStreamData)
        fun updateResolvedLocation()
    }
}
