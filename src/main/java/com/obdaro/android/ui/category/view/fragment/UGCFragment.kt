/*
 * Shows a screen inviting the user to send a story by email. The fragment reads a comma-separated
 * address string from its arguments into emailList, then builds the views, tinting the icon and
 * the button. The explanation text and the button's visibility depend on whether any address was
 * parsed. On click, it opens a chooser for an ACTION_SEND intent addressed to those recipients.
 * Instances come from newInstance so the arguments carry both the uri and the email string, and
 * onCreateView fills emailList before onClick reads it.
 */
package com.obdaro.android.ui.category.view.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.mlndata.content.SubcategoryType
import com.obdaro.mlndata.content.uri.MlnUri
import com.ixrotor.android.mln.kotlin.extensions.dp
import com.ixrotor.android.mln.kotlin.extensions.findDrawable
import com.newssynergy.farm.R

/**
 * Looks up a view and casts it to T. A missing id or a wrong type fails at once with an exception
 * naming the resource entry and the expected class, rather than causing a later null or cast
 * error.
 */
private inline fun <reified T : View> View.findTypedView(id: Int): T =
        findViewById<View>(id) as? T
                ?: throw IllegalStateException("Unable to find view with id " + resources.getResourceEntryName(id) + " and type " + T::class.java.simpleName)

class UGCFragment : SubcategoryBaseFragment(), View.OnClickListener {
    // Parsed recipient addresses, filled in onCreateView and read by both the view setup and
    // onClick.
    private val emailList: MutableList<String> = mutableListOf()

    private lateinit var imageView: ImageView
    private lateinit var titleView: TextView
    private lateinit var explanationView: TextView
    private lateinit var launchButton: Button

    companion object {
        /**
         * Argument key prefixed with the base fragment's TAG, kept alongside the entries
         * createArguments puts in the same bundle.
         */
        @JvmStatic
        val EXTRA_EMAIL_STRING: String = SubcategoryBaseFragment.TAG + ".EXTRA_EMAIL_STRING"

        @JvmStatic
        fun newInstance(uri: MlnUri, emailString: String): UGCFragment {
            return UGCFragment().also {
                // createArguments builds the base bundle for the uri, and the email string is
                // added on top so both travel together in the fragment's arguments.
                val args = createArguments(uri)
                args.putString(EXTRA_EMAIL_STRING, emailString)
                it.arguments = args
            }
        }
    }

    override fun getSubcatType() = SubcategoryType.UGC

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A missing or blank string leaves the list empty, which later switches the text and hides
        // the button.
        arguments?.getString(EXTRA_EMAIL_STRING)
                ?.takeIf(String::isNotBlank)
                ?.let {
                    emailList.clear()
                    emailList.addAll(it.split(","))
                }

        return inflater.inflate(R.layout.fragment_simple_ugc, container, false).apply {
            imageView = findTypedView<ImageView>(R.id.mail_icon).apply {
                setImageDrawable(AppStateManager.appThemeTinter.tintDrawable(context.findDrawable(R.drawable.ic_email)))
            }
            // Compares the screen height in pixels against 592 dp converted to pixels, and drops
            // the background image on shorter screens.
            if (inflater.context.resources.displayMetrics.heightPixels < inflater.context.dp(592)) {
                findTypedView<View>(R.id.image_background).visibility = View.GONE
            }
            titleView = findTypedView<TextView>(R.id.title).apply {
                text = context.getString(R.string.send_story)
            }
            explanationView = findTypedView<TextView>(R.id.explanation_view).apply {
                text = if (emailList.isNotEmpty()) {
                    context.getString(R.string.ugc_explanation)
                } else {
                    context.getString(R.string.ugc_shame, "AgWeb")
                }
            }
            launchButton = findTypedView<Button>(R.id.launch_button).apply {
                background = AppStateManager.appThemeTinter.tintDrawable(background)
                text = context.getString(R.string.send_a_story)
                setOnClickListener(this@UGCFragment)
                // With no recipients there is nothing to send to, so the button is removed from
                // layout.
                if (emailList.isEmpty()) {
                    visibility = View.GONE
                }
            }
        }
    }

    override fun onClick(v: View) {
        // Copies the list into an array, the form passed as the EXTRA_EMAIL extra.
        val emailArray = mutableListOf<String>().run {
            addAll(emailList)
            toTypedArray()
        }
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "plain/text"
        intent.putExtra(Intent.EXTRA_EMAIL, emailArray)
        intent.putExtra(Intent.EXTRA_SUBJECT, requireContext().getString(R.string.ugc_email_subject, "AgWeb"))
        startActivityForResult(Intent.createChooser(intent, "Pick an app to start building your email"), 1)
    }
}
