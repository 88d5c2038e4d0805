/*
 * Drives LiveTilePresenter with alerts built from JSON and checks how each alert's display window
 * decides the outcome: the alert is shown, removed or waited for. Each Tile wires a presenter to a
 * Row, which records the title it is given, and sets two flags: one from the stream data's removal
 * callback and one from the prep listener. The zone rules are loaded before any alert is built.
 * The waiting case is resolved only after AppStart.settle lets the delay run.
 */
package com.obdaro.android.ui.homescreen.viewmodel

import com.google.gson.Gson
import com.ixrotor.android.mln.streams.adapter.preparable.Preparable
import com.obdaro.android.domain.DelayInteractor
import com.obdaro.android.domain.LiveTileAlertInteractor
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.homescreen.model.AppAlertView
import com.obdaro.android.ui.homescreen.model.LiveTileStreamData
import com.obdaro.android.ui.splash.AppStart
import com.obdaro.mlndata.alerts.LiveTileAlert
import com.obdaro.mlndata.content.uri.MlnUri
import com.obdaro.mlndata.content.impl.ClickAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.threeten.bp.ZonedDateTime
import rx.Observable

/** J11: a live tile shows only inside its display window; one that starts soon is waited for. */
@RunWith(RobolectricTestRunner::class)
class LiveTilePresenterTest {

    /**
     * Keeps just the title the presenter sets; every other view call is a no-op, so assertions can
     * tell only whether a title was shown and what it was.
     */
    private class Row : AppAlertView {
        var title: String? = null
        override fun setAlertTitle(alertTitle: String?) { title = alertTitle }
        override fun setSeverity(severity: AppAlertView.Severity?) {}
        override fun setBackground(url: String?) {}
        override fun setIcon(icon: AppAlertView.Icon?) {}
        override fun setIcon(url: String?) {}
        override fun launchUri(vararg mlnUri: MlnUri?) {}
        override fun launchClickAction(clickAction: ClickAction?) {}
    }

    private class Tile {
        var removed = false
        var ready = false
        val row = Row()
        /**
         * The removal callback sets removed, the alert stream never emits, and the interactor
         * ignores requests, so the alert under test comes from the direct onLiveTileAlert calls in
         * the test.
         */
        val presenter = LiveTilePresenter(LiveTileStreamData({ removed = true }, "live"), Observable.never(),
            object : LiveTileAlertInteractor {
                override fun requestLiveTileAlert(receiver: LiveTileAlertInteractor.AlertReceiver) {}
                override fun cancelRequest() {}
            }, DelayInteractor.Impl())

        /**
         * The row is attached before prepare so the presenter has a view to write to; ready turns
         * true only when prep completes.
         */
        init {
            presenter.attachView(row)
            presenter.prepare(object : Preparable.PrepListener {
                override fun onPrepComplete() { ready = true }
                override fun onPrepBackgrounded() {}
            })
        }
    }

    /**
     * A null bound becomes a JSON null, leaving that field null; for example end = null gives
     * "end_display": null, a window with no end.
     */
    private fun alert(start: ZonedDateTime?, end: ZonedDateTime?): LiveTileAlert = Gson().fromJson(
        """{"title": "Live", "target_uri": "nav://video/video", "start_display": ${start?.let { "\"$it\"" }},
           "end_display": ${end?.let { "\"$it\"" }}}""", LiveTileAlert::class.java)

    @Test
    fun aLiveTileShowsInsideItsWindowIsRemovedAfterItAndWaitsForItsStart() {
        AppStateManager.init(RuntimeEnvironment.getApplication()) // the zone rules, as the app's start loads them
        val now = ZonedDateTime.now()

        val current = Tile()
        current.presenter.onLiveTileAlert(alert(now.minusMinutes(5), now.plusMinutes(5)))
        assertEquals("Live", current.row.title)
        assertTrue(current.ready)

        val ended = Tile()
        // The window ends at the moment captured as now, which has passed by the time the alert is
        // handled: no title is set and the tile asks to be removed.
        ended.presenter.onLiveTileAlert(alert(now.minusMinutes(10), now))
        assertNull(ended.row.title)
        assertTrue(ended.removed)

        val soon = Tile()
        // Starting one second ahead with no end, the tile is neither shown nor removed at first;
        // settling 2.5 s lets the wait elapse, after which the title appears and prep completes.
        soon.presenter.onLiveTileAlert(alert(now.plusSeconds(1), null))
        assertNull(soon.row.title)
        assertFalse(soon.removed)
        AppStart.settle(2500)
        assertEquals("Live", soon.row.title)
        assertTrue(soon.ready)
    }
}
