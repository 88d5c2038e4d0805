/*
 * Turns platform permission checks into a four-value status and routes permission request results
 * back to listeners. requestPermission reads the current status and answers at once when it is
 * granted or unavailable. Otherwise it saves that the permission was asked, stores a pending
 * request under a code derived from the listener, and prompts through the platform.
 * onRequestPermissionsResult finds that pending request, reads the status again, reports it and
 * drops the entry. Listeners are held weakly, so one that has been collected gets no callback.
 */
package com.obdaro.android.mln.application.permission

import android.os.Bundle
import android.util.SparseArray
import androidx.core.app.ActivityCompat
import androidx.core.content.PermissionChecker
import com.obdaro.android.mln.application.ExpirableActivity
import com.obdaro.android.mln.application.Persistence
import com.obdaro.android.ui.application.AppStateManager
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import timber.log.Timber
import kotlin.math.max

abstract class LocationPermissionActivity: ExpirableActivity(), PermissionManager {
    /**
     * Pending requests keyed by request code; only set once onCreate gets past the expiring and
     * finishing check.
     */
    private lateinit var requests: SparseArray<Request>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isExpiring || isFinishing) return
        requests = SparseArray()
    }

    /**
     * Folds the status of each code into one; an empty code list leaves the fold at null and
     * throws.
     */
    override fun getPermissionStatus(permission: PermissionManager.Permission): PermissionManager.Permission.Status {
        // When codes disagree, the status with the higher ordinal wins
        return permission.codes.fold<String, PermissionManager.Permission.Status?>(null) { acc, code ->
            val result = PermissionChecker.checkSelfPermission(this, code)
            val nextStatus = when (result) {
                PermissionChecker.PERMISSION_GRANTED -> PermissionManager.Permission.Status.GRANTED
                // A plain denial becomes DENIED or UNASKED, depending on the saved asked flag and
                // the rationale hint.
                PermissionChecker.PERMISSION_DENIED -> convertDenyStatus(permission)
                PermissionChecker.PERMISSION_DENIED_APP_OP -> PermissionManager.Permission.Status.UNAVAILABLE
                else -> throw IllegalStateException("Unknown PermissionChecker result " + result)
            }
            // For LOCATION, coarse granted (GRANTED, ordinal 0) and fine never asked (UNASKED,
            // ordinal 1) gives UNASKED.
            if (acc != null && acc != nextStatus) {
                PermissionManager.Permission.Status.values()[max(nextStatus.ordinal, acc.ordinal)]
            } else nextStatus
        } ?: throw IllegalStateException("Permission $permission must have at least one code associated with it")
    }

    override fun requestPermission(permission: PermissionManager.Permission, listener: PermissionManager.OnPermissionStatusListener) {
        when (getPermissionStatus(permission)) {
            PermissionManager.Permission.Status.GRANTED -> {
                Timber.v("Skipping permission request for already granted permission")
                listener.onPermissionStatus(permission, PermissionManager.Permission.Status.GRANTED)
            }
            PermissionManager.Permission.Status.UNAVAILABLE -> {
                Timber.v("Skipping permission request for unavailable permission")
                listener.onPermissionStatus(permission, PermissionManager.Permission.Status.UNAVAILABLE)
            }
            // Both cases prompt; the asked flag is saved first so a later denial reads as DENIED
            // instead of UNASKED.
            PermissionManager.Permission.Status.UNASKED,
            PermissionManager.Permission.Status.DENIED -> {
                setAsked(permission)
                // A second request from the same listener before the result arrives replaces the
                // earlier entry under the same code.
                requests.put(getRequestCode(listener), Request(permission, listener))
                ActivityCompat.requestPermissions(this, permission.codes, getRequestCode(listener))
            }
        }
    }

    override fun isRequesting(listener: PermissionManager.OnPermissionStatusListener): Boolean {
        // True while an entry for this listener's code is still waiting for a result.
        return requests.indexOfKey(getRequestCode(listener)) > -1
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val request = requests.get(requestCode)
        if (request == null) {
            Timber.i("onRequestPermissionResult(%s, %s, %s) called after the listener was gone", requestCode, permissions, grantResults)
        } else {
            // The status is read again instead of taken from grantResults, so several codes
            // combine by the same rule as in getPermissionStatus.
            request.listener?.onPermissionStatus(request.permission, getPermissionStatus(request.permission))
            requests.remove(requestCode)
        }
    }

    private fun convertDenyStatus(permission: PermissionManager.Permission): PermissionManager.Permission.Status {
        // True if the platform suggests showing a rationale for any of the codes.
        val reason = permission.codes.any { code -> ActivityCompat.shouldShowRequestPermissionRationale(this, code) }
        return if (isAsked(permission) || reason) PermissionManager.Permission.Status.DENIED else PermissionManager.Permission.Status.UNASKED
    }

    private fun getRequestCode(listener: PermissionManager.OnPermissionStatusListener): Int {
        // Keeps the low 16 bits, e.g. hash 0x12345678 gives 0x5678; listeners sharing those bits
        // share one entry.
        return listener.hashCode() and 0xffff
    }

    private fun isAsked(permission: PermissionManager.Permission): Boolean {
        // This when is an expression, so every Permission constant needs a branch here.
        return when(permission) {
            PermissionManager.Permission.LOCATION -> Persistence.getLocationPermissionRequested(AppStateManager.getSharedPreferences(this))
        }
    }

    private fun setAsked(permission: PermissionManager.Permission) {
        when(permission) {
            PermissionManager.Permission.LOCATION ->  Persistence.setLocationPermissionRequested(AppStateManager.getSharedPreferences(this))
        }
    }

    private class Request(val permission: PermissionManager.Permission, listener: PermissionManager.OnPermissionStatusListener) {
        /**
         * Read through the weak delegate, this is null once the listener is collected, and the
         * result is then not delivered.
         */
        val listener: PermissionManager.OnPermissionStatusListener? by WeakRef(listener)
    }
}
