/*
 * The four states a permission request is modeled in.
 */
package com.obdaro.android.domain.onboarding

enum class PermissionState { NONE, REQUESTED, GRANTED, DENIED }
