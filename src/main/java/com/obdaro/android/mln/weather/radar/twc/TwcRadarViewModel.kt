/*
 * Holds the radar screen state: the map location, temperature units, play/loading animation state
 * and loop progress, with the public streams passed through gate on isReady. setManager must be
 * called before setOverride or setWeatherState, because the manager getter throws while no manager
 * is set. A successful override locks the location to a subscribed channel. While locked, neither
 * weather state updates nor map moves change the location. AnimationState is recomputed from the
 * playing and loading flags whenever either one changes.
 */
package com.obdaro.android.mln.weather.radar.twc

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.obdaro.android.data.weather.CurrentWeatherState
import com.obdaro.android.data.weather.WeatherUtils
import com.obdaro.mlndata.channels.ChannelManager
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.obdaro.mlndata.weather.service.WeatherService
import com.ixrotor.android.mln.kotlin.extensions.lifecycle.gate

class TwcRadarViewModel : ViewModel() {

    /**
     * Null until setManager is called; all reads go through the manager getter.
     */
    private var _manager: ChannelManager<WeatherContentChannel>? = null
    private val _isLocked = MutableLiveData(false)
    private val _isReady = MutableLiveData(false)
    private val _location = MutableLiveData<Location>()
    private val _units = MutableLiveData<WeatherService.Units>()
    private val _isPlaying = MutableLiveData(false)
    private val _isLoading = MutableLiveData(false)
    /**
     * Each source callback reads the other flag's current value, so either change yields a
     * consistent state.
     */
    private val _animationState = MediatorLiveData<AnimationState>().apply {
        value = AnimationState.PAUSED

        addSource(_isPlaying) {
            value = AnimationState.from(it, _isLoading.value)
        }
        addSource(_isLoading) {
            value = AnimationState.from(_isPlaying.value, it)
        }
    }
    private val _isLooping = MutableLiveData(false)
    private val _loopProgress = MutableLiveData<LoopProgress>()

    private val manager: ChannelManager<WeatherContentChannel>
        get() = _manager ?: throw IllegalStateException("Unable to access Channel manager before being set")

    val isReady: LiveData<Boolean>
        get() = _isReady

    val isLocked: LiveData<Boolean>
        get() = _isLocked

    val location: LiveData<Location> = isReady.gate(_location)

    val units: LiveData<WeatherService.Units> = isReady.gate(_units)

    val animationState: LiveData<AnimationState> = isReady.gate(_animationState)

    val isLooping: LiveData<Boolean>
        get() = isReady.gate(_isLooping)

    val loopProgress: LiveData<LoopProgress>
        get() = isReady.gate(_loopProgress)

    fun setReady(isReady: Boolean) {
        // postValue hands the value to the main thread, so this may be called from a background
        // thread, but the change is not visible at once.
        _isReady.postValue(isReady)
    }

    fun setManager(manager: ChannelManager<WeatherContentChannel>) {
        this._manager = manager
    }

    fun setOverride(channelId: String?) {
        // A null id or an unknown subscription gives a null channel, which unlocks the location
        // and leaves its value unchanged.
        val channel = channelId?.let(manager::getSubscription)?.channel
        _isLocked.value = channel != null
        if (channel != null) {
            _location.value = Location(channel.latitude, channel.longitude, true)
        }
    }

    fun setWeatherState(state: CurrentWeatherState) {
        // Units are always updated; the location follows the resolved channel only while not
        // locked.
        _units.value = state.temperatureUnit
        if (isLocked.value != true) {
            val channel = WeatherUtils.resolveWeatherContentChannel(state, manager)
            _location.value = Location(channel.latitude, channel.longitude, true)
        }
    }

    fun setLocation(latitude: Double, longitude: Double) {
        // Map-driven positions are marked fromState = false and are ignored while locked.
        if (isLocked.value == false) {
            _location.value = Location(latitude, longitude, false)
        }
    }

    fun togglePlay() {
        // _isPlaying starts as false, so a value is present from construction on.
        val isPlaying = _isPlaying.value ?: throw IllegalStateException("isPlaying should always have a state")
        _isPlaying.value = !isPlaying
    }

    fun setLoading(isLoading: Boolean) {
        _isLoading.value = isLoading
    }

    fun setIsLooping(isLooping: Boolean) {
        _isLooping.value = isLooping
    }

    fun setProgress(timestamp: Long?, frame: Int, totalFrames: Int, pastFrames: Int?) {
        // The parameter order differs from the constructor, where pastFrames comes before
        // totalFrames; the values are reordered here.
        _loopProgress.value = LoopProgress(timestamp, frame, pastFrames, totalFrames)
    }

    data class Location(
        val latitude: Double,
        val longitude: Double,
        val fromState: Boolean
    )

    enum class AnimationState {
        PAUSED, PLAYING, LOADING;

        companion object {
            fun from(playing: Boolean?, loading: Boolean?): AnimationState {
                // Example: playing true with loading true gives LOADING, playing true with loading
                // null gives PLAYING, and playing null gives PAUSED.
                if (playing != true) {
                    return PAUSED
                }

                return if (loading == true) LOADING else PLAYING
            }
        }
    }

    data class LoopProgress(
        val frameMillis: Long?,
        val frame: Int,
        val pastFrames: Int?,
        val totalFrames: Int,
    )

}
