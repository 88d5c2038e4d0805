package com.obdaro.android.mln.application

import android.os.Bundle
import android.support.v4.media.session.MediaSessionCompat
import androidx.fragment.app.Fragment
import com.obdaro.android.mln.audio.AudioService
import com.obdaro.android.mln.audio.views.AudioDashboardFragment
import timber.log.Timber

abstract class AudioEnabledActivity : AppOpenEnabledActivity(), AudioDashboardFragment.DashboardHost {
    /**
     * Created only when getAudioFrameId() returns an ID, so every later use is null-safe and does
     * nothing for activities without a dashboard frame.
     */
    private var audioConnection: AudioService.Connection? = null
    private var sessionToken: MediaSessionCompat.Token? = null
    private var audioFrameId:Int?=null

    /**
     * Used to get ID for the View that we will place the Audio Dashboard inside of.
     * If this returns null the audio Dashboard will not be updated from this activity.
     *
     * @return will null or a View ID used to found and hold the Audio Dashboard within
     */
    open fun getAudioFrameId():Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        audioFrameId = getAudioFrameId()
        if (audioFrameId != null){
            audioConnection = AudioService.Connection(this)
        } else {
            audioConnection = null
        }
    }

    override fun onResume() {
        super.onResume()
        // The token callback is only attached while resumed, so fragment transactions are never
        // committed after onPause, when state may already be saved.
        audioConnection?.onToken = { updateSessionToken(it) }
    }

    override fun onPause() {
        super.onPause()
        audioConnection?.onToken = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Released in onDestroy, after any onPause has already cleared the token callback.
        audioConnection?.release(this)
    }

    /**
     * Allow the Audio Dashboard to override pressing the back button.
     */
    override fun onBackPressed() {
        // Back only closes the dashboard when one is found in the frame and it is visible;
        // otherwise normal back handling runs.
        val dashboard = audioFrameId?.let { frameId ->
            supportFragmentManager.findFragmentById(frameId) as? AudioDashboardFragment
        }
        if(dashboard?.isDashVisible == true){
            dashboard.toggleVisible()
        }else{
            super.onBackPressed()
        }
    }

    private fun updateSessionToken(token: MediaSessionCompat.Token?) {
        val audioFrame = requireNotNull(audioFrameId) { "Session Token should not be updating if there is no audioFrameId" }
        // An unchanged token leaves the existing dashboard in place. A null token removes the
        // dashboard without adding a new one.
        if (sessionToken != token){
            Timber.d("updating session token from $sessionToken to $token")
            sessionToken = token
            val oldFragment = supportFragmentManager.findFragmentById(audioFrame)
            val currentDashboard = oldFragment as? AudioDashboardFragment

            val transaction = supportFragmentManager.beginTransaction()
            // Removal and addition go in one transaction, so the frame never holds two dashboards
            // at once.
            currentDashboard?.let { transaction.remove(it) }
            token?.let { transaction.add(audioFrame, AudioDashboardFragment.newInstance(it)) }
            transaction.commit()
        }else{
            Timber.d("")
        }
    }

    override fun onRemoveDashboard(dashboard: AudioDashboardFragment) {
        supportFragmentManager.beginTransaction().remove(dashboard).commit()
    }
}
