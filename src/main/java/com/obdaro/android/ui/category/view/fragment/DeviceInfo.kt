/*
 * Collects device and app identifiers from the secure settings, build constants and a session
 * object, and writes them to the debug log. Each property is a getter, so every read looks its
 * value up again, and logDeviceInfo triggers one read of each.
 */
package com.obdaro.android.ui.category.view.fragment

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.obdaro.android.mln.session.MLNSession

class DeviceInfo(private val context: Context) {

    /**
     * Read from the content resolver on every access rather than cached.
     */
    val deviceUUID: String
        get() = Settings.Secure.getString(context.contentResolver,
                Settings.Secure.ANDROID_ID)

    val appId: String
        get() = "YOUR_APP_ID"

    val deviceVersion: String
        get() = Build.VERSION.RELEASE

    val deviceDesc: String
        get() = Build.MANUFACTURER + " " + Build.MODEL

    /**
     * Calls MLNSession.getNewInstance on every read, so each access, including the one in
     * logDeviceInfo, makes its own call.
     */
    val runId: String
        get() = MLNSession.getNewInstance(context).sessionId.toString()

    val wsVersion: String
        get() = "4"

    val appVersion: String
        get() = "v5.12.19"

    /**
     * Logs each value at debug level under TAG, evaluating every getter at the moment it is
     * logged.
     */
    fun logDeviceInfo() {
        Log.d(TAG, "APP_ID: $appId")
        Log.d(TAG, "APP_VERSION: $appVersion")
        Log.d(TAG, "DEVICE_VERSION: $deviceVersion")
        Log.d(TAG, "DEVICE_DESC: $deviceDesc")
        Log.d(TAG, "runId: $runId")
        Log.d(TAG, "ws version: $wsVersion")
        Log.d(TAG, "device uuid : $deviceUUID")

    }

    companion object {
        private val TAG = "DeviceInfo"
    }

}
