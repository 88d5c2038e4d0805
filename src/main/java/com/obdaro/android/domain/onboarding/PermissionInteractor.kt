/*
 * Contract for requesting a permission, reporting the granted flag, and reading its state.
 */
package com.obdaro.android.domain.onboarding

interface PermissionInteractor {

    interface Receiver {
        fun onPermissionResult(granted: Boolean)
    }

    fun requestPermission(listener: Receiver)

    fun permissionState(): PermissionState
}
