/*
 * Turns epoch instants into display text in the system default time zone. formatElapsedTime picks
 * a relative phrase or a date pattern by elapsed time, and getFullDate and getTimeOfDay apply
 * fixed patterns. formatNotificationDateTopper labels a time as today or yesterday, and otherwise
 * falls back to getFullDate. Localized words come from string resources.
 */
package com.obdaro.android.ui.utils.formatters

import android.content.res.Resources
import com.newssynergy.farm.R
import java.util.Locale
import kotlin.math.floor
import org.threeten.bp.Instant
import org.threeten.bp.ZoneId
import org.threeten.bp.ZoneOffset
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.temporal.ChronoUnit

@Suppress("unused")
object DateFormatter {
    private const val ONE_SECOND_IN_MS = 1000
    private const val ONE_MINUTE_IN_SECONDS = 60
    private const val ONE_HOUR_IN_SECONDS = 3600
    private const val ONE_DAY_IN_SECONDS = 86400

    @JvmStatic
    fun formatElapsedTime(resources: Resources, dateEpoch: Long): String {
        val now = System.currentTimeMillis()
        val totalSecondsElapsed = (now - dateEpoch) / ONE_SECOND_IN_MS

        // Whole days elapsed: 90000 seconds gives 1, which selects the yesterday pattern, so that
        // means 24 to 48 hours ago.
        val days = floor(totalSecondsElapsed.toDouble() / ONE_DAY_IN_SECONDS).toInt()
        // Branch order matters: the zero and future checks run first, and the seconds ranges below
        // are reached only when days is 0.
        val dateString = when {
            dateEpoch == 0L -> ""
            // Any epoch not strictly between 0 and now, including one equal to now, is reported as
            // the future.
            dateEpoch !in 1..(now - 1) -> resources.getString(R.string.date_format_the_future)
            days > 0 -> {
                val dateFormat = when (days) {
                    // Single quotes make the resource text a literal inside the pattern.
                    1 -> "'${resources.getString(R.string.date_format_yesterday)}' h:mm a"
                    in 2..7 -> "EEE h:mm a"
                    else -> "MM/dd/yyyy"
                }

                DateTimeFormatter
                        .ofPattern(dateFormat)
                        .withZone(ZoneId.systemDefault())
                        .format(Instant.ofEpochMilli(dateEpoch))
            }
            totalSecondsElapsed in 0..ONE_MINUTE_IN_SECONDS -> resources.getString(R.string.date_format_now)
            // Exactly 3600 seconds lands here, giving 60 minutes; 150 seconds gives 2.
            totalSecondsElapsed in 61..ONE_HOUR_IN_SECONDS -> {
                val minutes = floor(totalSecondsElapsed.toDouble() / ONE_MINUTE_IN_SECONDS).toInt()
                resources.getQuantityString(R.plurals.date_format_minutes_ago, minutes, minutes)
            }
            else -> {
                // Reached for 3601 to 86399 seconds; 7200 seconds gives 2 hours.
                val hours = floor(totalSecondsElapsed.toDouble() / ONE_HOUR_IN_SECONDS).toInt()
                resources.getQuantityString(R.plurals.date_format_hours_ago, hours, hours)
            }
        }

        return dateString
    }

    @JvmStatic
    fun getFullDate(dateEpoch: Instant): String {
        return DateTimeFormatter
                .ofPattern("MMMM dd")
                .withLocale(Locale.getDefault())
                .withZone(ZoneId.systemDefault())
                .format(dateEpoch)
    }

    @JvmStatic
    fun getTimeOfDay(dateEpoch: Long): String =
            DateTimeFormatter
                    .ofPattern("h:mm a")
                    .withLocale(Locale.getDefault())
                    .withZone(ZoneId.systemDefault())
                    .format(Instant.ofEpochMilli(dateEpoch))

    @JvmStatic
    fun formatNotificationDateTopper(resources: Resources, zonedDateTime: ZonedDateTime): String {
        // Start of the current day in the system zone; yesterday is one calendar day earlier.
        val today: ZonedDateTime = Instant.now()
            .atZone(ZoneOffset.systemDefault())
            .truncatedTo(ChronoUnit.DAYS)

        val yesterday: ZonedDateTime = today.minus(1, ChronoUnit.DAYS)

        return when {
            // Checked first because any time after today is also after yesterday; future times
            // also yield today.
            zonedDateTime.isEqual(today) || zonedDateTime.isAfter(today) ->
                resources.getString(R.string.date_format_today).uppercase(Locale.getDefault())
            zonedDateTime.isEqual(yesterday) || zonedDateTime.isAfter(yesterday) ->
                resources.getString(R.string.date_format_yesterday).uppercase(Locale.getDefault())
            else ->
                getFullDate(zonedDateTime.toInstant())
        }
    }
}
