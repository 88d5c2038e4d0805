/*
 * Shows a preference screen for choosing the radar map type and opacity, and reports each change
 * to a listener taken from the hosting dialog's requester. bottomDialog packs the starting map
 * type name and opacity into the content arguments. onAttach resolves the listener and throws if
 * it can't, and onCreatePreferences then reads and checks those arguments, loads the XML screen,
 * and wires a radio group with three map types plus the opacity preference. The mapType and
 * opacity getters give the current selection.
 */
package com.obdaro.android.mln.weather.radar.settings

import android.content.Context
import android.os.Bundle

import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat

import com.obdaro.android.mln.R
import com.obdaro.android.ui.components.preferences.PercentPreference
import com.obdaro.android.ui.components.preferences.RadioPreferenceGroupHelper
import com.obdaro.android.ui.components.views.BottomDialogFragment
import com.ixrotor.android.mln.kotlin.extensions.WeakRef

class MapSettingsPreferenceFragment : PreferenceFragmentCompat(), PercentPreference.OnPercentChangedListener {

    /**
     * Null when the parent fragment is not a BottomDialogFragment, which makes onAttach throw.
     */
    private val parentDialog get() = parentFragment as? BottomDialogFragment

    /**
     * Set only in onAttach; both callbacks use ?. so a null listener just skips the notification.
     */
    private var listener: OnMapSettingsChangedListener? by WeakRef()

    private lateinit var radioGroup: RadioPreferenceGroupHelper<MapType>
    private lateinit var opacityPreference: PercentPreference

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Every link must hold: a BottomDialogFragment parent, and a requester implementing the
        // interface. Otherwise error throws IllegalStateException, so this fragment can't be shown
        // on its own.
        this.listener = parentDialog?.requester as? OnMapSettingsChangedListener
            ?: error("Unable to show MapSettingsPreferenceFragment without being hosted in a dialog hosted by OnMapSettingsChangedListener")
    }

    interface OnMapSettingsChangedListener {
        fun onMapTypeChanged(fragment: MapSettingsPreferenceFragment, mapType: MapType)
        fun onOpacityChanged(fragment: MapSettingsPreferenceFragment, opacity: Float)
    }

    companion object {
        private const val ARG_MAP_MODE_NAME = "ARG_MAP_MODE_NAME"
        private const val ARG_OPACITY = "ARG_OPACITY"

        @JvmStatic
        fun bottomDialog(mapType: MapType, opacity: Float): BottomDialogFragment.Builder =
            BottomDialogFragment.Builder(MapSettingsPreferenceFragment::class.java)
                .apply {
                    // Adds to any content arguments already set instead of replacing them. The map
                    // type is stored by enum name so onCreatePreferences can restore it with
                    // valueOf.
                    contentArgs = (contentArgs ?: Bundle()).apply {
                        putString(ARG_MAP_MODE_NAME, mapType.name)
                        putFloat(ARG_OPACITY, opacity)
                    }
                }

    }

    /**
     * Reads a lateinit field, so calling this before onCreatePreferences throws
     * UninitializedPropertyAccessException; the same applies to mapType.
     */
    val opacity: Float
        get() = opacityPreference.value

    val mapType: MapType
        get() = radioGroup.selectedValue

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val mapModeName = arguments?.getString(ARG_MAP_MODE_NAME)
            ?: error("Must specify a valid map mode")
        // A name that matches no constant throws IllegalArgumentException.
        val mapMode = MapType.valueOf(mapModeName)
        // -1 marks a missing argument and fails the range check below; for example 0.5 passes,
        // while -1 or 1.2 throws.
        val opacity = arguments?.getFloat(ARG_OPACITY, -1f) ?: -1f
        check(opacity in 0f..1f) { "Must specify a valid opacity" }

        // Must run first, since the radio group and the opacity lookup both find preferences from
        // this loaded screen.
        setPreferencesFromResource(R.xml.weather_radar_map_settings, null)
        // Each find pairs a string resource with a map type, and the build callback forwards every
        // selection to the listener.
        radioGroup = RadioPreferenceGroupHelper.Builder(preferenceManager, mapMode)
            .find(R.string.map_settings_pref_style_standard, MapType.STANDARD)
            .find(R.string.map_settings_pref_style_satellite, MapType.SATELLITE)
            .find(R.string.map_settings_pref_style_hybrid, MapType.HYBRID)
            .build { mode ->
                listener?.apply { onMapTypeChanged(this@MapSettingsPreferenceFragment, mode) }
            }

        // A missing preference, or one of another type, throws with the key's resource entry name
        // in the message.
        val pref = findPreference<Preference>(getString(R.string.map_settings_pref_key_opacity)) as? PercentPreference
            ?: error("Unable to find preference for ${resources.getResourceEntryName(R.string.map_settings_pref_key_opacity)}")
        // The starting value is set before this fragment becomes the listener, so this assignment
        // can't trigger onPercentChanged here.
        pref.value = opacity
        opacityPreference = pref
        opacityPreference.listener = this
    }

    /**
     * The percent is passed on unchanged as the opacity.
     */
    override fun onPercentChanged(preference: PercentPreference, percent: Float) {
        listener?.apply { onOpacityChanged(this@MapSettingsPreferenceFragment, percent) }
    }

}
