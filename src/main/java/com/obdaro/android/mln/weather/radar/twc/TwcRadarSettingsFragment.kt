/*
 * Builds the preference content of a bottom sheet in one of two modes, chosen by an int stored in
 * the fragment arguments. The settings mode offers map style and opacity; the layers mode offers
 * radar layers and overlays. The companion builders write that mode into the dialog's content
 * args, and onCreatePreferences reads it back to build the matching screen. User changes go to the
 * activity-scoped view model's setters, and its LiveData observers push values back into the
 * widgets. Layer and overlay lists are rebuilt each time their available sets change, keeping the
 * prior selection; the fields of the mode not in use stay null, so every observer uses safe calls.
 */
package com.obdaro.android.mln.weather.radar.twc

import android.os.Bundle
import androidx.annotation.StringRes
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.distinctUntilChanged
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import androidx.preference.PreferenceScreen
import com.obdaro.android.mln.R
import com.obdaro.android.ui.components.preferences.CategoryPreference
import com.obdaro.android.ui.components.preferences.ConfigurableSwitchPreference
import com.obdaro.android.ui.components.preferences.PercentPreference
import com.obdaro.android.ui.components.preferences.PreferenceConfig
import com.obdaro.android.ui.components.preferences.RadioPreferenceGroup
import com.obdaro.android.ui.components.views.BottomDialogFragment

class TwcRadarSettingsFragment : PreferenceFragmentCompat(), PercentPreference.OnPercentChangedListener {

    companion object {
        private val ARG_PREF_TYPE = "ARG_PREF_TYPE"
        private const val ARG_PREF_TYPE_SETTINGS = 1
        private const val ARG_PREF_TYPE_LAYERS = 2

        /**
         * Reuses any existing contentArgs bundle and creates one only when absent, so the mode key
         * is added without dropping other arguments.
         */
        fun forSettings() = BottomDialogFragment.Builder(TwcRadarSettingsFragment::class.java)
            .apply {
                contentArgs = contentArgs ?: Bundle()
                contentArgs!!.putInt(ARG_PREF_TYPE, ARG_PREF_TYPE_SETTINGS)
            }

        fun forLayers() = BottomDialogFragment.Builder(TwcRadarSettingsFragment::class.java)
            .apply {
                contentArgs = contentArgs ?: Bundle()
                contentArgs!!.putInt(ARG_PREF_TYPE, ARG_PREF_TYPE_LAYERS)
                // Unlike forSettings, the layers builder also turns overridePeakHeight off.
                overridePeakHeight = false
            }
    }

    /**
     * activityViewModels scopes the view model to the host activity, so both sheet modes and the
     * activity share one state.
     */
    private val viewModel: TwcRadarSettingsViewModel by activityViewModels()

    /**
     * Null when the fragment is not hosted as a child of a BottomDialogFragment; then picking a
     * layer dismisses nothing.
     */
    private val parentDialog: BottomDialogFragment?
        get() = parentFragment as? BottomDialogFragment

    /**
     * Widgets kept for the observers; only the ones built by the current mode are non-null.
     */
    private var mapTypeGroup: RadioPreferenceGroup<RadarMapTypes>? = null
    private var opacityPref: PercentPreference? = null
    private var layerCategory: PreferenceGroup? = null
    private var layerGroup: RadioPreferenceGroup<String>? = null
    private var overlayCategory: PreferenceGroup? = null
    private var overlayGroup: List<ConfigurableSwitchPreference>? = null

    override fun onCreatePreferences(bundle: Bundle?, rootKey: String?) {
        val args = requireArguments()
        val screen = preferenceManager.createPreferenceScreen(requireContext())
        // Any other value, including a missing key, throws.
        when (args[ARG_PREF_TYPE]) {
            ARG_PREF_TYPE_SETTINGS -> createSettingsScreen(screen)
            ARG_PREF_TYPE_LAYERS -> createLayerScreen(screen)
            else -> throw IllegalStateException("Unknown preference type")
        }
        preferenceScreen = screen
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // Observers are attached here, after onCreatePreferences has filled the fields.
        // distinctUntilChanged skips repeated equal values, so widgets are not set again with what
        // they already show.
        super.onActivityCreated(savedInstanceState)

        viewModel.mapType
            .distinctUntilChanged()
            .observe(viewLifecycleOwner) { mapTypeGroup?.setValue(it) }

        viewModel.opacity
            .distinctUntilChanged()
            .observe(viewLifecycleOwner) { opacityPref?.value = it }

        // Not filtered for duplicates: every emission rebuilds the layer list.
        viewModel.availableLayers
            .observe(viewLifecycleOwner) { changeAvailableLayers(it) }

        viewModel.layer
            .distinctUntilChanged()
            .observe(viewLifecycleOwner) { layerGroup?.setValue(it.name) }

        viewModel.availableOverlays
            .observe(viewLifecycleOwner) { changeAvailableOverlays(it) }

        viewModel.overlays
            .distinctUntilChanged()
            .observe(viewLifecycleOwner) { overlays ->
                overlayGroup?.forEach { pref ->
                    pref.isChecked = overlays.contains(pref.key)
                }
            }
    }

    private fun createSettingsScreen(screen: PreferenceScreen) {
        mapTypeGroup = screen.category(
            titleRes = R.string.map_settings_pref_map_style_title,
        ).run {
            // Options map the shown label to its value; because labels are the keys, two equal
            // labels would collapse into one option.
            radioGroup(
                mapOf(
                    context.getString(R.string.wsi_MapTypeStandard) to RadarMapTypes.STANDARD,
                    context.getString(R.string.wsi_MapTypeSatellite) to RadarMapTypes.SATELLITE,
                )
            ) {
                config {
                    isIconSpaceReserved = false
                }
                onChange = { viewModel.setMapType(it) }
            }
        }
        screen.category(R.string.map_settings_pref_layer_opacity_title)
            .run {
                // The fragment is the listener, so slider changes arrive in onPercentChanged
                // below.
                PercentPreference(context).also {
                    addPreference(it)
                    it.listener = this@TwcRadarSettingsFragment
                    opacityPref = it
                }
            }
    }

    override fun onPercentChanged(preference: PercentPreference, percent: Float) {
        viewModel.setOpacity(percent)
    }

    private fun createLayerScreen(screen: PreferenceScreen) {
        // Both categories start hidden and are shown only once an available set yields at least
        // one option with a string resource.
        layerCategory = screen
            .category(R.string.map_settings_cat_layer_title)
            .apply { isVisible = false }
        overlayCategory = screen
            .category(R.string.map_settings_cat_overlay_title)
            .apply { isVisible = false }
    }

    private fun changeAvailableLayers(layers: Set<String>) {
        // In settings mode this field is null, so the method returns at once.
        val cat = layerCategory ?: return

        val existingGroup = layerGroup
        // The old choice is read before the group is discarded so it can be applied to the rebuilt
        // group.
        val selection = existingGroup?.selectedValue
        layerGroup = null
        cat.removeAll()
        // Names without a wsi_Layer string are dropped; e.g. {"a","b"} with only wsi_Layera
        // defined gives one option. Each label maps to the raw name, and toMap keeps the last name
        // when two share a label.
        val newGroup = cat.radioGroup(
            layers
                .mapNotNull { getLocalized("wsi_Layer", it)?.let { s -> s to it } }
                .toMap()
        ) {
            config {
                isIconSpaceReserved = false
            }
            // Picking a layer stores it and also closes the sheet.
            onChange = {
                viewModel.setLayer(it)
                parentDialog?.dismiss()
            }
        }
        if (selection != null) {
            newGroup.setValue(selection)
        }
        layerGroup = newGroup
        cat.isVisible = newGroup.preferences.isNotEmpty()
    }

    private fun changeAvailableOverlays(overlays: Set<String>) {
        val cat = overlayCategory ?: return

        // Keys of the switches checked before the rebuild; empty when there was no previous group.
        val selection = overlayGroup
            ?.filter { it.isChecked }
            ?.map { it.key }
            .orEmpty()
        overlayGroup = null

        cat.removeAll()
        val newGroup = cat.switches(
            prefix = "wsi_Overlay",
            options = overlays,
        ) {
            viewModel.setOverlays(it)
        }
        newGroup.forEach {
            it.isChecked = it.key in selection
        }
        overlayGroup = newGroup
        cat.isVisible = newGroup.isNotEmpty()
    }

    // Looks up a string resource named prefix + name; null when no such resource exists.
    private fun getLocalized(prefix: String, name: String): String? {
        // getIdentifier returns 0 when no string resource of that name exists.
        val id = resources.getIdentifier(prefix + name, "string", requireContext().packageName)
        return if (id != 0) {
            getString(id)
        } else {
            null
        }
    }

    /**
     * Creates a category, sizes its title from a dimension, applies the optional title and config,
     * adds it to the receiver group and returns it.
     */
    private fun PreferenceGroup.category(
        @StringRes titleRes: Int? = null,
        applyConfig: (PreferenceConfig.() -> Unit)? = null
    ) = CategoryPreference(context)
        .also { cat ->
            cat.config.titleSize = resources.getDimension(R.dimen.bottom_sheet_category_title_size)
            if (titleRes != null) {
                cat.title = getString(titleRes)
            }
            applyConfig?.invoke(cat.config)
            cat.isIconSpaceReserved = false
            addPreference(cat)
        }

    /**
     * modifyGroup runs before the group's preferences are added to the receiver group.
     */
    private fun <T> PreferenceGroup.radioGroup(
        options: Map<String, T>,
        modifyGroup: RadioPreferenceGroup<T>.() -> Unit
    ): RadioPreferenceGroup<T> {
        return RadioPreferenceGroup(context, options)
            .also(modifyGroup)
            .also { group ->
                group.preferences.forEach {
                    addPreference(it)
                }
            }
    }

    /**
     * Makes one non-persistent switch per option that has a prefix+name string, keyed by the
     * option name; options without one are skipped.
     */
    @Suppress("SameParameterValue")
    private fun PreferenceGroup.switches(
        prefix: String,
        options: Iterable<String>,
        listener: (Set<String>) -> Unit
    ) = options
        .asSequence()
        .map {
            getLocalized(prefix, it)?.let { title ->
                ConfigurableSwitchPreference(context).apply {
                    setTitle(title)
                    key = it
                    isPersistent = false
                    isIconSpaceReserved = false
                }
            }
        }
        .filterNotNull()
        .toList()
        .also { list ->
            list.forEach {
                // Preference.performClick runs onClick, which toggles the switch, before this
                // listener, so isChecked already shows the new state and the full checked set is
                // reported.
                it.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    list.asSequence()
                        .filter { side -> side.isChecked }
                        .map { side -> side.key }
                        .filterNotNull()
                        .toSet()
                        .let { side -> listener(side) }
                    // Returning true marks the click as handled, so no further click handling
                    // follows.
                    true
                }
                addPreference(it)
            }
        }
}
