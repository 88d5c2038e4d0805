package com.obdaro.android.ui.video.fragment

/**
 * A fragment that can take its video fullscreen and is given the back press first.
 */
interface FullscreeningFragment {
    /**
     * @return true when the press was used, e.g. to leave fullscreen; false lets the host handle it
     */
    fun backPressed(): Boolean
}
