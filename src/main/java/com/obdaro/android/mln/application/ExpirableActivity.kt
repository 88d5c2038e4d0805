package com.obdaro.android.mln.application

import android.os.Bundle
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.splash.view.AppLoadingActivity
import timber.log.Timber

/**
 * Base of every screen that needs the loaded app state. A screen created before loading has
 * completed (a cold start on a deep screen, or after process death) expires: it hands its intent to
 * [AppLoadingActivity], which starts it again once loading is done, and finishes.
 */
abstract class ExpirableActivity : InteractionWatchingActivity() {

    /**
     * True once this activity has handed itself over to the loading screen; subclasses check it
     * after super.onCreate and bail out.
     */
    var isExpiring = false
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!AppStateManager.isLoadingComplete()) {
            Timber.i("App state isn't loaded, expiring %s", this)
            isExpiring = true
            startActivity(AppLoadingActivity.newIntent(this, intent))
            finish()
        }
    }
}
