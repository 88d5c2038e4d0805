package com.obdaro.android.ui.components.views

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import androidx.annotation.IdRes
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.obdaro.android.ui.components.bottomsheet.SizeableBottomSheetDialog
import com.newssynergy.farm.R

/**
 * A dialog fragment which uses a [SizeableBottomSheetDialog] for its dialog and allows you to provide
 * as many configuration parameters as possible to modify the resulting bottom sheet dialog.
 *
 * To create a bottom dialog, just use a [Builder] with the content fragment you want to be displayed.
 * You can provide the content fragment and arguments, as well as configuring the contents of the
 * bottom sheet. Conceptually, you should think of a bottom dialog as a wrapper or extension to a set of
 * content which requires an Ok button or confirmation of some sort.
 */
class BottomDialogFragment(
        private val overridePeakHeight: Boolean = true
) : AppCompatDialogFragment(), View.OnClickListener {

    data class Builder(
            val contentFragment: Class<out Fragment>,
            var contentArgs: Bundle? = null,
            val dialogHeight: Int = WRAP_CONTENT,
            var overridePeakHeight: Boolean = true
    ) {

        fun contentArgs(config: Bundle.() -> Unit): Builder {
            contentArgs = (contentArgs ?: Bundle()).apply { this.config() }
            return this
        }

        fun build(): BottomDialogFragment {
            return BottomDialogFragment(overridePeakHeight).apply {
                // The class name, the content args, the height and overridePeakHeight go into the
                // arguments, so a dialog the framework recreates keeps them.
                arguments = Bundle().apply {
                    putString(ARGS_CONTENT_FRAGMENT_NAME, contentFragment.name)
                    contentArgs?.let { putParcelable(ARGS_CONTENT_ARGS, it) }
                    putInt(ARGS_DIALOG_HEIGHT, dialogHeight)
                    putBoolean(ARGS_OVERRIDE_PEAK_HEIGHT, overridePeakHeight)
                }
            }
        }
    }

    interface OnConfirmListener {
        fun onDialogConfirmed(contentFragment: Fragment)
    }

    private lateinit var confirmButton: Button
    private var onConfirmListener: OnConfirmListener? = null

    val requester: Any?
        get() = parentFragment ?: activity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The layout is inflated with AppTheme applied on top of the inflater's context, so the
        // dialog content uses that theme whatever the host's theme is.
        return LayoutInflater.from(ContextThemeWrapper(inflater.context, R.style.AppTheme))
                .inflate(R.layout.fragment_bottom_dialog, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The parent fragment is tried first, then the activity; with neither implementing the
        // interface, confirming still dismisses but notifies nobody.
        onConfirmListener = parentFragment as? OnConfirmListener ?: activity as? OnConfirmListener

        // The content fragment is built by the activity's fragment factory from the class name
        // stored in the arguments, so it can be recreated from those arguments alone.
        val contentFragment = arguments.getContentFragment(requireContext())
        childFragmentManager
                .beginTransaction()
                .replace(R.id.container, contentFragment)
                .commit()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The height argument sets the content container's height; when the container has no
        // layout params yet, new ones are made with match-parent width.
        val height = arguments.getHeightArg()
        val container = view.requireTypedView<View>(R.id.container)
        container.layoutParams = (container.layoutParams ?: ViewGroup.LayoutParams(MATCH_PARENT, height))
                .apply { this.height = height }

        confirmButton = view.requireTypedView<Button>(R.id.ok_button)
                .apply { setOnClickListener(this@BottomDialogFragment) }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return SizeableBottomSheetDialog(requireActivity(), theme,
                arguments?.getBoolean(ARGS_OVERRIDE_PEAK_HEIGHT) ?: overridePeakHeight)
    }

    override fun onClick(v: View?) {
        // Only the confirm button reports the content fragment to the listener; any click
        // dismisses the dialog.
        if (v == confirmButton) {
            (childFragmentManager.findFragmentById(R.id.container))
                    ?.let { onConfirmListener?.onDialogConfirmed(it) }
        }
        dismiss()
    }

    companion object {
        private const val ARGS_CONTENT_ARGS = "ARGS_CONTENT_ARGS"
        private const val ARGS_CONTENT_FRAGMENT_NAME = "ARGS_CONTENT_FRAGMENT"
        private const val ARGS_DIALOG_HEIGHT = "ARGS_DIALOG_HEIGHT"
        private const val ARGS_OVERRIDE_PEAK_HEIGHT = "ARGS_OVERRIDE_PEAK_HEIGHT"

        /**
         * A missing arguments bundle gives WRAP_CONTENT; a bundle lacking the key gives getInt's
         * default of 0.
         */
        private fun Bundle?.getHeightArg() = this?.getInt(ARGS_DIALOG_HEIGHT) ?: WRAP_CONTENT
        private fun Bundle?.getContentFragment(context: Context): Fragment {
            this?.getString(ARGS_CONTENT_FRAGMENT_NAME)?.let { fragmentName ->
                val args: Bundle? = this?.getParcelable(ARGS_CONTENT_ARGS)
                // The cast requires the context to be a FragmentActivity, otherwise it throws
                // ClassCastException.
                return (context as FragmentActivity).supportFragmentManager
                        .fragmentFactory
                        .instantiate(context.classLoader, fragmentName)
                        .apply { arguments = args }
            }
            // Reached only when the arguments or the fragment name are missing.
            throw IllegalStateException("Unable to show bottom dialog fragment without a content fragment argument")
        }
    }
}

// Finds the view with the given id and type, or fails naming the missing id and type.
private inline fun <reified T : View> View.requireTypedView(@IdRes id: Int): T =
        findViewById<View>(id) as? T
                ?: throw IllegalStateException("Unable to find view with id " +
                        resources.getResourceEntryName(id) + " and type " + T::class.java.simpleName)
