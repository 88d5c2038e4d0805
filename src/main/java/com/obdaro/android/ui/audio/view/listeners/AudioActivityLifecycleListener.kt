/*
 * Callback for a listener to react when the audio activity resumes.
 */
package com.obdaro.android.ui.audio.view.listeners

interface AudioActivityLifecycleListener {

  fun onActivityResume()
}
