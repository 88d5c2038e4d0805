/*
 * Declares how runtime permissions are checked and requested: each Permission groups platform
 * permission codes, a Status summarizes them, and a listener receives the status once a request
 * finishes.
 */
package com.obdaro.android.mln.application.permission

import android.Manifest

interface PermissionManager {
    fun getPermissionStatus(permission: Permission): Permission.Status
    fun requestPermission(permission: Permission, listener: OnPermissionStatusListener)
    fun isRequesting(listener: OnPermissionStatusListener): Boolean

    enum class Permission(vararg val codes: String) {
        LOCATION(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);

        enum class Status {
            /**
             * Order matters, since combined codes take the status with the higher ordinal.
             */
            GRANTED, UNASKED, DENIED, UNAVAILABLE
        }
    }

    interface OnPermissionStatusListener {
        fun onPermissionStatus(permission: Permission, status: Permission.Status)
    }
}
