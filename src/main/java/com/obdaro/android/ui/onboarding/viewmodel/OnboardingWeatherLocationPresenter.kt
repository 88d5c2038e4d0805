/*
 * Drives the onboarding step that picks a weather channel from the device location. Each step runs
 * through an interactor that reports back to this presenter as its receiver: permission first,
 * then location, then a geo search for channels. Results, loading flags and `userIntent` live
 * here, so `attachView` can replay them to a view that comes back after `detach`. `complete` sets
 * the intent to ENDING. If work is still pending, the view's `complete` waits until the matching
 * callback arrives.
 */
package com.obdaro.android.ui.onboarding.viewmodel

import android.location.Location
import com.obdaro.android.domain.onboarding.ChannelSearchInteractor
import com.obdaro.android.domain.onboarding.LocationInteractor
import com.obdaro.android.domain.onboarding.PermissionInteractor
import com.obdaro.android.domain.onboarding.PermissionState
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.ixrotor.android.mln.kotlin.extensions.CheckedWeakRef
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import timber.log.Timber

class OnboardingWeatherLocationPresenter(
  private val channelSearch: ChannelSearchInteractor,
  private val locationLookup: LocationInteractor,
  permissionInteractor: PermissionInteractor
) : ChannelSearchInteractor.Receiver, LocationInteractor.Receiver, PermissionInteractor.Receiver {

  interface View {
    fun setSelected(channel: WeatherContentChannel?, goNext: Boolean)
    fun enableLocationButton()
    fun disableLocationButton()
    fun unableToGetLocation()
    fun showLoading(isLoading: Boolean)
    fun publishUpdate(
      location: Location?,
      selectedChannel: WeatherContentChannel?,
      enableAlerts: Boolean,
      resolvedChannel: WeatherContentChannel?
    )

    fun complete()
  }

  /**
   * `permissionState` below reads through this reference on every access, so each check sees the
   * interactor's current state.
   */
  private val permissionInteractor by CheckedWeakRef(permissionInteractor)
  private var userIntent = UserIntent.IDLE
  private var viewRef by WeakRef<View>()
  private var isLoadingLocation = false
  private var isLoadingChannels = false

  private var location: Location? = null
  private var selectedChannel: WeatherContentChannel? = null
  private var nearbyList: List<WeatherContentChannel> = emptyList()
  /**
   * Set once the user asks to use their location, and never cleared afterwards. It is passed to
   * `setSelected` as `goNext`.
   */
  private var isUseMyLocationRequested = false
  private var enableAlerts = false

  private val permissionState: PermissionState
    get() = permissionInteractor.permissionState()

  fun attachView(view: View) {
    viewRef = view
    // Replays the current selection so a view that reattaches shows the same state as before.
    view.setSelected(selectedChannel, isUseMyLocationRequested)
    publishLoadingState()
    when (userIntent) {
      UserIntent.CHOOSING -> {
      }
      UserIntent.ENDING -> {
        // The presenter waits only while a dialog is pending or while granted lookups are still
        // running. Example: ENDING, GRANTED and `isLoadingChannels` true means no `complete` here,
        // because `onChannelsFound` will call it later.
        val isGettingInfo =
          permissionState === PermissionState.GRANTED && (isLoadingLocation || isLoadingChannels)
        if (permissionState === PermissionState.REQUESTED || isGettingInfo) {
        } else {
          view.complete()
        }
      }
      else -> {
      }
    }
  }

  fun detach() {
    viewRef = null
    locationLookup.cancel()
    channelSearch.cancel()
  }

  /**
   * NONE starts the permission request and GRANTED goes straight to the location lookup. Any other
   * state starts nothing, yet the button is still disabled.
   */
  fun requestLocationPermission() {
    isUseMyLocationRequested = true
    if (permissionState === PermissionState.NONE) {
      getPermission()
    } else if (permissionState === PermissionState.GRANTED) {
      getLocation()
    }

    viewRef?.disableLocationButton()
  }

  /**
   * This uses the same wait condition as the ENDING branch of `attachView`.
   */
  fun complete() {
    userIntent = UserIntent.ENDING
    if (permissionState === PermissionState.NONE) {
      getPermission()
    } else if (permissionState === PermissionState.REQUESTED ||
      (permissionState === PermissionState.GRANTED && (isLoadingLocation || isLoadingChannels))) {
    } else {
      viewRef?.complete()
    }
  }

  fun publishUpdate() {
    // The resolved channel is the first nearby result. It is null when the search found nothing or
    // has not run.
    viewRef?.publishUpdate(location, selectedChannel, enableAlerts, nearbyList.firstOrNull())
  }

  /**
   * The first channel in the list becomes the pick, so an empty list selects null. In ENDING, the
   * list is stored but the selection stays unchanged.
   */
  override fun onChannelsFound(channels: List<WeatherContentChannel>) {
    nearbyList = channels
    isLoadingChannels = false
    val channel = channels.firstOrNull()
    Timber.d("onChannelsFound(${channels.size}) - $channel")
    when (userIntent) {
      UserIntent.IDLE -> {
        enableAlerts = true
        viewRef?.setSelected(channel, isUseMyLocationRequested)
        selectedChannel = channel
      }
      UserIntent.CHOOSING -> {
        viewRef?.setSelected(channel, isUseMyLocationRequested)
        enableAlerts = true
        selectedChannel = channel
      }
      UserIntent.ENDING -> {
        viewRef?.complete()
      }
    }
    publishLoadingState()
  }

  /**
   * A non-null location leads on to the channel search. A null location in ENDING still finishes.
   * In IDLE it reports the error and re-enables the button so the user can retry.
   */
  override fun onLocation(location: Location?) {
    this.location = location
    isLoadingLocation = false
    Timber.d("onLocation - $location")
    if (location != null) {
      getChannels(location)
    } else {
      when (userIntent) {
        UserIntent.CHOOSING -> {
        }
        UserIntent.ENDING -> {
          viewRef?.complete()
        }
        else -> {
          viewRef?.unableToGetLocation()
          viewRef?.enableLocationButton()
        }
      }
    }
  }

  override fun onPermissionResult(granted: Boolean) {
    Timber.d("onPermissionResult($granted)")
    // This assumes the interactor already reports GRANTED by now, or `getLocation` throws.
    if (granted) {
      getLocation()
    } else if (userIntent == UserIntent.ENDING) {
      viewRef?.complete()
    }

    publishLoadingState()
  }

  // INTERNAL ====================================================================

  private fun getPermission() {
    // Callers check for NONE before calling, so this throw only catches a repeated request.
    if (permissionState !== PermissionState.NONE) {
      throw IllegalStateException("Attempted to request permission when a request was already made")
    } else {
      Timber.d("Get permission")
      permissionInteractor.requestPermission(this)
      publishLoadingState()
    }
  }

  private fun getLocation() {
    if (permissionState !== PermissionState.GRANTED) {
      throw IllegalStateException("Attempted to request location without having permission")
    } else {
      Timber.d("getLocation")
      // The flag is set before the lookup starts, so a callback that arrives at once and clears it
      // is not overwritten afterwards.
      isLoadingLocation = true
      publishLoadingState()
      locationLookup.getLocation(this)
    }
  }

  private fun getChannels(location: Location) {
    Timber.d("getChannels(%s)", location)
    isLoadingChannels = true
    publishLoadingState()
    channelSearch.searchByGeo(location, this)
  }

  private fun publishLoadingState() {
    // The spinner shows only while the presenter waits to finish, not during background lookups in
    // other intents.
    val isLoading = userIntent == UserIntent.ENDING
    viewRef?.showLoading(isLoading)
  }

  private enum class UserIntent {
    IDLE,

    CHOOSING,
    ENDING
  }
}
