package com.obdaro.android.ui.homescreen.views.appreview

import android.content.SharedPreferences

import androidx.appcompat.app.AppCompatActivity

import com.obdaro.android.mln.application.Persistence
import com.obdaro.android.ui.application.AppStateManager
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewException
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory

import java.util.Calendar
import java.util.Date

import timber.log.Timber

object InAppReviewModal {

    /**
     * Launch criteria
     * An in-app review modal can be launched only if 5 app launches have been completed
     * with an interval of 6 months between in-app review requests.
     */

    private const val REVIEW_REQUEST_COUNT = 5
    /**
     * The interval is added with Calendar months, so it follows calendar dates and not a fixed
     * number of days.
     */
    private const val REVIEW_REQUEST_MONTHS_INTERVAL = 6


    /**
     * Launches in-app review
     */
    fun launchModal(activity: AppCompatActivity) {
        Timber.d("In App Review: Preparing in-app review...")
        val currentTime = Date()
        val prefs = AppStateManager.getSharedPreferences(activity)
        val reviewRequestCountTime = Persistence.getAppReviewRequestTime(prefs)
        val currentReviewRequestCount = Persistence.getAppOpenCount(prefs)
        // Request for in app user review manually based on 5 app launch count and
        // 6 months time intervals in-between each request
        if ((currentReviewRequestCount >= REVIEW_REQUEST_COUNT) && (currentTime.time >= reviewRequestCountTime)) {
            val manager: ReviewManager = ReviewManagerFactory.create(activity)
            val request: Task<ReviewInfo> = manager.requestReviewFlow()
            Timber.d("In App Review: Requesting in-app review...")
            request.addOnCompleteListener { task: Task<ReviewInfo> ->
                if (task.isSuccessful) {
                    // Request successful, we got ReviewInfo object
                    val reviewInfo: ReviewInfo = task.result
                    Timber.d("In App Review: Requesting in-app review success -> %s", reviewInfo.toString())
                    // Launching the flow does not tell whether a review was actually left. A
                    // successful completion only means the flow has ended.
                    val flow: Task<Void> = manager.launchReviewFlow(activity, reviewInfo)
                    flow.addOnCompleteListener {
                        // The flow has finished. The app continues functioning normally.
                        if (it.isSuccessful) {
                            Timber.d("In App Review: Requesting in-app review finished")
                            // The next allowed time moves forward only after the flow completes
                            // successfully. If the request or the flow fails, the old time stays
                            // and the review can be tried again on a later launch.
                            updateReviewRequestTime(prefs, currentTime)
                        } else {
                            Timber.d(
                                "In App Review: Requesting in-app review failed with error code: %d", (it.exception as ReviewException).errorCode
                            )
                        }
                    }
                } else {
                    // There was a problem, log the error
                    Timber.d("In App Review: Requesting in-app review failed with error code: %d", (task.exception as ReviewException).errorCode)
                }
            }
        } else {
            Timber.d("In App Review: In-app review aborted")
        }
    }

    /**
     * Stores the time exactly 6 calendar months after this request, in epoch milliseconds. A
     * request made on a given date becomes eligible again on the same day-of-month six months
     * later.
     */
    private fun updateReviewRequestTime(prefs: SharedPreferences, currentTime: Date) {
        val calendar = Calendar.getInstance()
        calendar.time = currentTime
        calendar.add(Calendar.MONTH, REVIEW_REQUEST_MONTHS_INTERVAL)
        Persistence.setAppReviewRequestTime(prefs, calendar.time.time)
    }

}
