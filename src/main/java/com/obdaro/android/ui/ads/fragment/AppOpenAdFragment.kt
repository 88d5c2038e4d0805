package com.obdaro.android.ui.ads.fragment

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import com.obdaro.android.data.ads.mediation.AdResponse
import com.squareup.picasso.Picasso
import timber.log.Timber

/**
 * Shows the host's app-open ad over the whole screen: its image and call to action, both of
 * which open the ad, and a close button. Back also closes it.
 */
class AppOpenAdFragment : Fragment() {

    /**
     * Implemented by the activity that adds this fragment; it holds the ad to show.
     */
    interface AppOpenAdHost {
        fun getAppOpenAd(): AdResponse.AppOpen?
    }

    private val appOpenAd: AdResponse.AppOpen?
        get() = (activity as? AppOpenAdHost)?.getAppOpenAd()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val root = FrameLayout(context).apply {
            setBackgroundColor(Color.BLACK)
            // Keeps touches from reaching the screen underneath.
            isClickable = true
        }
        // A recreated host no longer holds the ad (it was consumed), so there is nothing to show.
        val ad = appOpenAd ?: return root.also { dismiss() }

        val image = ImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            setOnClickListener { open(ad, IMAGE_COMPONENT) }
        }
        Picasso.get().load(ad.imageUrl).into(image)
        root.addView(image, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        val callToAction = Button(context).apply {
            text = ad.callToAction
            setOnClickListener { open(ad, CALL_TO_ACTION_COMPONENT) }
        }
        root.addView(callToAction, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))

        val close = ImageButton(context).apply {
            setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
            contentDescription = getString(android.R.string.cancel)
            setOnClickListener { dismiss() }
        }
        root.addView(close, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))

        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = dismiss()
        })
        // Counted once, when first shown.
        if (savedInstanceState == null) {
            ad.recordImpression(context)
        }
        return root
    }

    private fun open(ad: AdResponse.AppOpen, component: String) {
        Timber.d("App Open ad clicked on %s", component)
        ad.handleClick(requireContext(), component)
        dismiss()
    }

    private fun dismiss() {
        parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
    }

    companion object {
        // The ad's asset names, so networks that track clicks per asset know which was clicked.
        private const val IMAGE_COMPONENT = "PhoneImage"
        private const val CALL_TO_ACTION_COMPONENT = "CallToAction"
    }
}
