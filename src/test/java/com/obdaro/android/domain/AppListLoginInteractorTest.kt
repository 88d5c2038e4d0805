/*
 * Drives AppListLoginInteractor.Impl against a StandInServer and records the outcome through a
 * Receiver. Correct credentials deliver the account's app list, while wrong ones call
 * onLoginFailed and leave the list null. The client resolves every hostname to loopback and moves
 * each request to the server's HTTPS port, keeping its scheme and host. login idles the main
 * looper after the request so the receiver callback has run before the assertions.
 */
package com.obdaro.android.domain

import android.app.Application
import android.os.Looper
import com.newssynergy.farm.stubs.server.StandInServer
import com.obdaro.mlndata.applist.data.AppDescription
import com.obdaro.mlndata.network.OkNetwork
import okhttp3.Dns
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.InetAddress

/**
 * Tester login against the stand-in content server (every host goes to its TLS port).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppListLoginInteractorTest {
    private lateinit var server: StandInServer
    private lateinit var interactor: AppListLoginInteractor.Impl
    /**
     * Stays null unless onLoginSuccess runs; the failure test checks that.
     */
    private var apps: List<AppDescription>? = null
    private var failed = false
    private val receiver = object : AppListLoginInteractor.Receiver {
        override fun onLoginSuccess(apps: List<AppDescription>) {
            // Qualified because the parameter has the same name as the test's property.
            this@AppListLoginInteractorTest.apps = apps
        }

        override fun onLoginFailed() {
            failed = true
        }
    }

    @Before
    fun startServer() {
        server = StandInServer.start(0, -1)
        val client = OkHttpClient.Builder()
            .dns(object : Dns {
                // Every hostname resolves to loopback, whatever it is.
                override fun lookup(hostname: String) = listOf(InetAddress.getLoopbackAddress())
            })
            .addInterceptor { chain ->
                chain.proceed(chain.request().newBuilder()
                    .url(chain.request().url.newBuilder().port(server.httpsPort()).build())
                    .build())
            }
            .build()
        interactor = AppListLoginInteractor.Impl(OkNetwork(client))
    }

    @After
    fun stopServer() = server.stop()

    private fun login(username: String, password: String) {
        interactor.requestApps(username, password, receiver)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aTesterGetsTheAppsOfTheAccount() {
        login("tester", "farmtest")

        // The account has four apps in this order, and the first is named "Farm News".
        assertEquals(listOf("3126", "3128", "3129", "3130"), apps!!.map { it.id })
        assertEquals("Farm News", apps!!.first().name)
    }

    @Test
    fun wrongCredentialsFailTheLogin() {
        login("tester", "wrong")

        assertTrue(failed)
        assertEquals(null, apps)
    }
}
