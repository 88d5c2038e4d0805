/*
 * Application entry point generated for Hilt. Once super.onCreate has injected the initializer,
 * onCreate hands the application to it for startup work.
 */
package com.obdaro.android.ui.application

import android.app.Application

import dagger.hilt.android.HiltAndroidApp

import javax.inject.Inject

@HiltAndroidApp(Application::class)
class MobileLocalNewsApplication : Hilt_MobileLocalNewsApplication()
{

    @Inject
    lateinit var initializer: MobileLocalNewsInitializer
    override fun onCreate()
    {
        super.onCreate()
        initializer.initialize(this)
    }
}
