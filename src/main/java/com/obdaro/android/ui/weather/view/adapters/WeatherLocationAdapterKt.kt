/*
 * Declares a file-private constant holding the tutorial row position, zero.
 */
@file:JvmName("WeatherLocationAdapterKt")

package com.obdaro.android.ui.weather.view.adapters

private const val kTutorialPosition = 0
