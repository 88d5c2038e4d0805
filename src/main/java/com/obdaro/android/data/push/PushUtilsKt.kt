/*
 * Integer codes for push opt status, restricted by UserOptStatus.
 */
@file:JvmName("PushUtilsKt")

package com.obdaro.android.data.push

const val kOptedIn = 1
const val kOptedOut = 2
const val kNotYetAsked = 3
