package com.obdaro.android.ui.utils.fragments

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.obdaro.android.ui.utils.web.DefaultChromeClient

/**
 * Shows a web page's fullscreen ("custom") view, e.g. an HTML5 video, over its host. The host's
 * WebViews use [chromeClient], which hands the view over here; the host hears through [Listener]
 * when a show starts or ends so it can change orientation and system bars.
 */
class TheaterFragment : Fragment(), DefaultChromeClient.WebChromeDefaultSupportCallback {

    interface Listener {
        fun onShowStateChanged(running: Boolean)
    }

    val chromeClient: DefaultChromeClient = DefaultChromeClient(this)

    var showIsRunning: Boolean = false
        private set

    private var stage: FrameLayout? = null
    private var customView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context).apply {
            setBackgroundColor(Color.BLACK)
            visibility = View.GONE
            stage = this
        }

    override fun onDestroyView() {
        onHideCustomView()
        stage = null
        super.onDestroyView()
    }

    override fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {
        val frame = stage
        // Only one show at a time, and none without a stage to show it on.
        if (showIsRunning || frame == null) {
            callback.onCustomViewHidden()
            return
        }
        customView = view
        customViewCallback = callback
        frame.addView(view, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        showIsRunning = true
        (activity as? Listener)?.onShowStateChanged(true)
    }

    override fun onHideCustomView() {
        if (!showIsRunning) return
        showIsRunning = false
        customView?.let { stage?.removeView(it) }
        customView = null
        // Tells the page its fullscreen view is gone, so the video returns inline.
        customViewCallback?.onCustomViewHidden()
        customViewCallback = null
        (activity as? Listener)?.onShowStateChanged(false)
    }
}
