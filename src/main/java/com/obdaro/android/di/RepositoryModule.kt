/*
 * Tells Hilt which concrete class backs each of three repository interfaces, so injected code
 * depends only on the interfaces. All three bindings live in the application-wide singleton
 * component.
 */
package com.obdaro.android.di

import com.obdaro.android.data.preferences.UserPreferenceRepository
import com.obdaro.android.data.preferences.impl.SharedPreferencesUserPreferenceRepository
import com.obdaro.android.data.privacymanager.PrivacyManagementProviderRepository
import com.obdaro.android.data.privacymanager.onetrust.OneTrustRepository
import com.obdaro.android.data.tester.TesterRepository
import com.obdaro.android.data.tester.impl.SharedPreferencesTesterRepository

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object RepositoryModule {

    @Provides
    @Singleton
    fun providesPrivacyManagementProvider(): PrivacyManagementProviderRepository =
        OneTrustRepository()

    @Provides
    @Singleton
    fun provideUserPreferenceRepository(): UserPreferenceRepository =
        SharedPreferencesUserPreferenceRepository()

    @Provides
    @Singleton
    fun provideTesterRepository(): TesterRepository =
        SharedPreferencesTesterRepository()
}
