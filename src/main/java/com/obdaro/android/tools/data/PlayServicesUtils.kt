/*
 * Reports whether Google Play services is usable, treating any GoogleApiAvailability result other
 * than SUCCESS as unavailable.
 */
package com.obdaro.android.tools.data

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

class PlayServicesUtils {
  companion object {
    @JvmStatic
    fun isGooglePlayServicesAvailable(context: Context): Boolean {
      val instance = GoogleApiAvailability.getInstance()
      return instance.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
    }
  }
}
