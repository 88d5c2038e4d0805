/*
 * Builds a meter-status message from a MeterStatus and shows it in the given FloatingSnackbar with
 * a call-to-action label. The remaining count, the limit and the reset instant formatted as a
 * local date fill a string resource, which is parsed as HTML so any markup in it renders styled.
 */
package com.obdaro.android.ui.paywall.view.snackbar

import android.content.Context
import androidx.core.text.HtmlCompat
import com.obdaro.android.ui.components.FloatingSnackbar
import com.obdaro.paywall.meter.MeterStatus
import com.newssynergy.farm.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object MeterStatusSnackBar {

    @JvmStatic
    fun show(context: Context, snackbar: FloatingSnackbar, meterStatus: MeterStatus) {
        val remaining = meterStatus.limit - meterStatus.count
        // Clamps to zero when count exceeds limit, e.g. limit 5 and count 7 give -2, which shows
        // as 0.
        val remainingSanitized = if (remaining < 0) 0 else remaining
        val limit = meterStatus.limit
        val sdf = SimpleDateFormat("MM/dd/yyy", Locale.getDefault())
        val reset = sdf.format(Date(meterStatus.reset.toEpochMilli()))

        val formattedStatusText = context.getString(R.string.paywall_meter_status, remainingSanitized, limit, reset)
        val formattedMeterStatus = HtmlCompat.fromHtml(formattedStatusText, HtmlCompat.FROM_HTML_MODE_LEGACY)

        snackbar.show(formattedMeterStatus, context.getString(R.string.paywall_meter_cta))
    }
}
