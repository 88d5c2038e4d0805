/*
 * Shows a layer picker inside a bottom dialog: primary layers appear as radio options and
 * secondary layers as switches, and each change is reported to a listener. The Builder packs the
 * selected index and both layer lists into the dialog's content arguments, and onCreatePreferences
 * reads them back through Builder.fromBundle to build the screen at runtime. The listener is
 * looked up in onAttach from the parent dialog's requester and is held weakly. The lateinit groups
 * behind primaryLayer and selectedSecondary are filled only in onCreatePreferences, so reading
 * either property before then throws.
 */
package com.obdaro.android.mln.weather.radar.settings

import android.content.Context
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.obdaro.android.ui.components.preferences.CategoryPreference
import com.obdaro.android.ui.components.preferences.ConfigurableSwitchPreference
import com.obdaro.android.ui.components.preferences.RadioPreferenceGroupHelper
import com.obdaro.android.ui.components.views.BottomDialogFragment
import com.ixrotor.android.mln.kotlin.extensions.WeakRef

/**
 * Provides a preference screen where the user can select a primary map layer
 * as well as an arbitrary number of secondary overlay layers that will be layered on to the map view.
 *
 * To create an instance of this object, please use [bottomDialog] and [bottomDialogBuilder]
 *
 */
class MapLayerPreferenceFragment : PreferenceFragmentCompat(), Preference.OnPreferenceClickListener {
    companion object {
        /**
         * Bundle keys shared by Builder.build, which writes the values, and Builder.fromBundle,
         * which reads them back.
         */
        private const val ARG_SELECTED_PRIMARY = "ARG_SELECTED_PRIMARY"
        private const val ARG_PRIMARY_LAYERS = "ARG_PRIMARY_LAYERS"
        private const val ARG_SECONDARY = "ARG_SECONDARY"

        /**
         * Builder for layer picker.
         * See [bottomDialog] for building this from kotlin
         */
        @JvmStatic
        fun bottomDialogBuilder(selectedIndex: Int, primary: List<Layer>): Builder {
            return Builder(selectedIndex, primary)
        }

        /**
         * A builder for the bottom sheet dialog fragment to show the MapLayerPreferenceFragment
         */
        inline fun bottomDialog(
            selectedIndex: Int,
            primary: List<Layer>,
            config: Builder.() -> Unit
        ): Builder {
            // The config block runs on the new Builder, typically to set secondaryLayers or
            // heightPx, before the caller calls build.
            return Builder(selectedIndex, primary).also {
                it.config()
            }
        }
    }

    /**
     * Stays null when the parent is not a BottomDialogFragment or its requester does not implement
     * OnLayerChangeListener; every callback uses ?. so no notification is sent in that case.
     */
    private var listener by WeakRef<OnLayerChangeListener>()

    /**
     * The selected primary layer
     */
    val primaryLayer: Layer
        get() = primaryGroup.selectedValue


    /**
     * A set of all the currently selected secondary layers
     */
    val selectedSecondary: Set<SelectableLayer>
        get() = secondaryGroup.filter { it.isChecked }.mapNotNull { secondaryLayers[it.key] }.toSet()

    private val parentDialog: BottomDialogFragment?
        get() = parentFragment as? BottomDialogFragment

    private lateinit var primaryGroup: RadioPreferenceGroupHelper<Layer>
    private lateinit var secondaryGroup: List<ConfigurableSwitchPreference>

    /**
     * Keyed by layer code, which is also each switch's key, so checked switches can be mapped back
     * to their layers; layers sharing a code collapse to the last one.
     */
    private lateinit var secondaryLayers: Map<String, SelectableLayer>

    /**
     * Builder for layer picker.
     * See [bottomDialog] for building this from kotlin
     */
    class Builder(val selectedIndex: Int, val primary: List<Layer>) {
        var secondaryLayers: Set<SelectableLayer> = emptySet()
        var heightPx: Int = -1

        fun build(): BottomDialogFragment {
            val b = BottomDialogFragment.Builder(MapLayerPreferenceFragment::class.java, dialogHeight = heightPx)
            // Reuses any content arguments already on the dialog builder and adds the layer data
            // to them.
            b.contentArgs = (b.contentArgs ?: Bundle()).also {
                it.putInt(ARG_SELECTED_PRIMARY, selectedIndex)
                it.putParcelableArray(ARG_PRIMARY_LAYERS, primary.toTypedArray())
                it.putParcelableArray(ARG_SECONDARY, secondaryLayers.toTypedArray())
            }

            return b.build()
        }

        companion object {
            fun fromBundle(bundle: Bundle) = bundle.run {
                // A missing index comes back as -1, and any index outside the primary list makes
                // the lookup in onCreatePreferences throw.
                val primaryIndex = getInt(ARG_SELECTED_PRIMARY, -1)
                // A missing array yields an empty list; each element is cast, so an entry of the
                // wrong type throws ClassCastException.
                val availablePrimary = getParcelableArray(ARG_PRIMARY_LAYERS)?.map { it as Layer } ?: listOf()

                Builder(primaryIndex, availablePrimary).apply {
                    // toSet drops entries equal in label, code and isSelected.
                    secondaryLayers = getParcelableArray(ARG_SECONDARY)?.map { it as SelectableLayer }?.toSet()
                            ?: emptySet()
                }
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Resolved again on every attach, so a recreated fragment picks up the current requester.
        listener = (parentDialog?.requester as? OnLayerChangeListener)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val ctx = requireContext()
        val screen = preferenceManager.createPreferenceScreen(ctx)
        // Primary layers are de-duplicated with toSet before radio options are created, and the
        // option keyed by each label holds the Layer itself as its value.
        val b = Builder.fromBundle(requireArguments())

        /* Add all the primary layers as radio options */
        primaryGroup = RadioPreferenceGroupHelper
            .Builder(preferenceManager, b.primary[b.selectedIndex]).also { builder ->
                b.primary.toSet().forEach { layer ->
                    builder.create(screen, layer.label, layer) {
                        title = layer.label
                    }
                }
            }.build { checkedValue ->
                listener?.onPrimaryLayerChanged(this@MapLayerPreferenceFragment, checkedValue)
                // With no secondary switches, picking a primary layer is the only choice left, so
                // the dialog closes right after the listener is told.
                if (secondaryGroup.isEmpty()) {
                    parentDialog?.dismiss()
                }
            }


        /* Add secondary layers as toggles */
        secondaryLayers = b.secondaryLayers.associateBy { it.code }
        // One switch per distinct code, starting in the state given by isSelected.
        secondaryGroup = secondaryLayers.values.map { layer ->
            preferenceManager.context.run {
                ConfigurableSwitchPreference(this).also {
                    it.title = layer.label
                    it.key = layer.code
                    it.isChecked = layer.isSelected
                    // Not persisted, so the switch state lives only on screen and reaches callers
                    // through the listener.
                    it.isPersistent = false
                    it.onPreferenceClickListener = this@MapLayerPreferenceFragment
                }
            }
        }

        // The category separator and switches are added only when at least one secondary layer
        // exists.
        if (secondaryGroup.isNotEmpty()) {
            screen.addPreference(CategoryPreference(requireContext()))
            secondaryGroup.forEach {
                screen.addPreference(it)
            }
        }

        preferenceScreen = screen
    }

    /**
     * Notify the listener (if present) that the secondary selection has changed
     */
    override fun onPreferenceClick(preference: Preference): Boolean {
        // Membership in the set shows the current selection, while each element keeps its original
        // isSelected. Example: given A(selected=true) and B(false), switching B on reports
        // {A(true), B(false)}. Returning true marks the click as handled.
        listener?.onSecondaryLayerChanged(this, selectedSecondary)
        return true
    }

    /**
     * A [Parcelable] primary layer option
     */
    data class Layer(
        val label: String,
        val code: String
    ) : Parcelable {
        /**
         * Write order must match the read order in createFromParcel: label, then code.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(label)
            dest.writeString(code)
        }

        override fun describeContents(): Int = 0

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Layer> = object : Parcelable.Creator<Layer> {
                override fun createFromParcel(source: Parcel?): Layer {
                    checkNotNull(source) { "Unable to restore object from null parcel" }
                    // Either string reading back as null throws a NullPointerException via !!.
                    return Layer(source.readString()!!, source.readString()!!)
                }

                override fun newArray(size: Int): Array<Layer?> = arrayOfNulls(size)
            }
        }
    }

    data class SelectableLayer(
        val label: String,
        val code: String,
        val isSelected: Boolean
    ) : Parcelable {
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(label)
            dest.writeString(code)
            // Stored as one byte, 1 or 0; on reading, only 1 becomes true and any other value
            // becomes false.
            dest.writeByte((if (isSelected) 1 else 0).toByte())
        }

        override fun describeContents(): Int = 0

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<SelectableLayer> = object : Parcelable.Creator<SelectableLayer> {
                override fun createFromParcel(source: Parcel?): SelectableLayer {
                    checkNotNull(source) { "Unable to restore object from null parcel" }
                    return SelectableLayer(
                        source.readString()!!,
                        source.readString()!!,
                        source.readByte() == 1.toByte()
                    )
                }

                override fun newArray(size: Int): Array<SelectableLayer?> = arrayOfNulls(size)
            }
        }
    }

    /**
     * Implemented by the parent dialog's requester; both methods are called right after the user
     * changes a selection.
     */
    interface OnLayerChangeListener {
        /**
         * The primary layer has changed as selected by [primaryLayer].
         */
        fun onPrimaryLayerChanged(
            preferenceFragment: MapLayerPreferenceFragment,
            selectedPrimary: Layer
        )

        /**
         * There has been a change in the selected layers
         */
        fun onSecondaryLayerChanged(
            preferenceFragment: MapLayerPreferenceFragment,
            selectedSecondaryLayers: Set<SelectableLayer>
        )
    }
}
