/*
 * Presenter that keeps a map marker and a current-conditions card in step with a chosen location,
 * which it sends to the interactor to look up weather. setLocation moves the state to
 * LookingUpConditions or Idle, and the interactor's onConditions callback turns a pending lookup
 * into ConditionsFound. changeState pushes only what changed to a weakly held view. State outlives
 * detach, so attach replays it to a new view, and both temperatures are kept so the unit is picked
 * at display time.
 */
package com.obdaro.android.mln.weather.radar.conditions

import com.obdaro.android.data.weather.CurrentWeatherState
import com.obdaro.android.mln.weather.radar.ConditionsInteractor
import com.obdaro.mlndata.weather.service.WeatherService
import com.obdaro.mlndata.weather.service.data.v1.CurrentCondition
import com.google.android.gms.maps.model.LatLng
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import timber.log.Timber

class WeatherConditionsPresenter(
        val interactor: ConditionsInteractor,
        val weatherState: CurrentWeatherState) : ConditionsInteractor.OnConditions {

  /**
   * Held weakly, so every view call goes through viewRef? and is silently dropped once the view is
   * gone or detached.
   */
  private var viewRef by WeakRef<View>()
  private var viewState: State = State.Idle

  fun attach(view: View) {
    viewRef = view
    // Replays the stored state without animation; any state other than ConditionsFound passes null
    // and clears the card.
    when (viewState) {
      is State.ConditionsFound -> toCurrentConditions(viewState as State.ConditionsFound)
      else -> null
    }.also { currConditions ->
      view.setMarker(viewState.markerLocation, false)
      view.setConditions(currConditions, false)
    }
  }

  fun detach() {
    viewRef = null
  }

  /**
   * Re-renders the stored temperature in the current unit without a new lookup; does nothing
   * outside ConditionsFound.
   */
  fun refreshUnits() {
    when (viewState) {
      is State.ConditionsFound -> toCurrentConditions(viewState as State.ConditionsFound)
          .also { viewRef?.setConditions(it, false) }
      else -> {}
    }
  }

  fun setLocation(location: LatLng?, fromUser: Boolean) {
    when (location) {
      null -> {
        changeState(State.Idle, fromUser)
        interactor.cancel()
      }
      else -> {
        changeState(State.LookingUpConditions(location), fromUser)
        interactor.getConditionsForLocation(location.latitude, location.longitude, this)
      }
    }
  }

  fun openCurrentConditions() {
    when (viewState) {
      is State.ConditionsFound -> (viewState as State.ConditionsFound).channelId
      else -> null
    }?.also { viewRef?.openForecast(it) }
  }

  /**
   * A result only applies while a lookup is pending; if the state is Idle or already
   * ConditionsFound it is kept. A null result resets to Idle. Temperatures are truncated, so 71.9
   * becomes 71.
   */
  override fun onConditions(conditionsData: CurrentCondition?) {
    val newState = when {
      conditionsData == null -> State.Idle
      viewState is State.LookingUpConditions -> State.ConditionsFound(
          (viewState as State.LookingUpConditions).location,
          conditionsData.location.name,
          conditionsData.location.id,
          conditionsData.conditions.icon.url,
          conditionsData.temperature.fahrenheitTemp.toInt(),
          conditionsData.temperature.celsiusTemp.toInt()
      )
      else -> viewState
    }
    changeState(newState, true)
  }

  private fun changeState(newState: State, animate: Boolean) {
    when {
      // States are data classes, so the same LatLng twice is skipped here, though setLocation
      // still re-queries the interactor.
      newState == viewState -> Timber.v("Ignoring change state with same state")
      newState == State.Idle -> viewRef?.also {
        it.setMarker(null, animate)
        it.setConditions(null, animate)
      }
      newState is State.ConditionsFound -> viewRef?.also {
        it.setConditions(toCurrentConditions(newState as State.ConditionsFound), animate)
      }
      // Only the marker moves; the previous conditions card stays on screen until the lookup
      // answers.
      newState is State.LookingUpConditions -> viewRef?.also {
        it.setMarker((newState as State.LookingUpConditions).location, animate)
      }
    }
    viewState = newState
  }

  private fun toCurrentConditions(found: State.ConditionsFound): CurrentConditions =
      when (weatherState.getTemperatureUnit()) {
        WeatherService.Units.METRIC -> found.metricTemp
        WeatherService.Units.IMPERIAL -> found.imperialTemp
        // An unset unit falls back to imperial.
        null -> found.imperialTemp
      }.let {
        CurrentConditions(found.locationName, found.iconUrl, it)
      }

  sealed class State {

    object Idle : State()

    data class LookingUpConditions(
        val location: LatLng
    ) : State()

    data class ConditionsFound(
        val location: LatLng,
        val locationName: String,
        val channelId: String,
        val iconUrl: String,
        val imperialTemp: Int,
        val metricTemp: Int
    ) : State()

    /**
     * Idle yields null, which removes the marker when attach replays state.
     */
    val markerLocation: LatLng?
      get() = when (this) {
        is LookingUpConditions -> this.location
        is ConditionsFound -> this.location
        else -> null
      }

  }

  interface View {

    fun setMarker(position: LatLng?, animate: Boolean)

    fun setConditions(conditions: CurrentConditions?, animate: Boolean)

    fun openForecast(channelId: String)

  }

  data class CurrentConditions(
      val name: String,
      val iconUrl: String,
      val temperature: Int
  )

}
