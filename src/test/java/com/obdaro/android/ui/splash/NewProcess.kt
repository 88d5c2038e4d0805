package com.obdaro.android.ui.splash

import com.google.firebase.FirebaseApp
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Each test's Application starts as in a new process on a device: the Firebase apps an earlier
 * test's Application made (its "push" app) are gone, as they are with their process.
 */
class NewProcess : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() = FirebaseApp.clearInstancesForTest()
}
