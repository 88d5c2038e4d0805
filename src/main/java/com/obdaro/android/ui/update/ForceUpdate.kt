/*
 * Fetches an update config from a server, compares its minimum version code with the installed
 * build, and, when the build is older, shows a dialog that cannot be cancelled and offers two
 * choices: open the store listing or close the app. checkForUpdate reads the local version and
 * enqueues the request, and the Retrofit callback passes the parsed VersionResponse to
 * showUpdateDialog. The isDialogVisible flag on this singleton stops repeated checks from stacking
 * dialogs. Network and HTTP failures are only logged, so the app keeps running.
 */
package com.obdaro.android.ui.update

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

object ForceUpdate {
    /**
     * Set only after show and cleared only by the dismiss listener, so it is shared by every
     * caller of this object.
     */
    private var isDialogVisible = false

    fun checkForUpdate(context: Context) {
        // Version code of this build, compared against the server's minimum
        val currentVersionCode = context.packageManager.getPackageInfo(context.packageName, 0).let {
            // versionCode is deprecated from API 28, so longVersionCode is read there; for
            // example, versionCode 42 becomes 42L.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.longVersionCode else it.versionCode.toLong()
        }

        // The call runs asynchronously and the captured context may be finishing by the time the
        // response arrives.
        RetrofitInstance.api.getAppVersion().enqueue(object : Callback<VersionResponse> {
            override fun onResponse(call: Call<VersionResponse>, response: Response<VersionResponse>) {
                if (response.isSuccessful) {
                    // A null body shows no dialog.
                    response.body()?.let { versionInfo ->
                        if (isNewVersionAvailable(currentVersionCode, versionInfo.minimumRequiredVersion)) {
                            showUpdateDialog(context, versionInfo)
                        }
                    }
                } else {
                    Timber.tag("ForceUpdate").d("Failed to check for updates")
                }
            }

            override fun onFailure(call: Call<VersionResponse>, t: Throwable) {
                Timber.tag("ForceUpdate").d("Failed to connect to the server")
            }
        })
    }

    private fun showUpdateDialog(context: Context, result: VersionResponse) {
        if (isDialogVisible) return
        // Attaching a dialog window to a finishing or destroyed activity fails, so the dialog is
        // skipped.
        if (context is Activity && (context.isFinishing || context.isDestroyed)) return

        val headlineText = result.headlineText
        val descriptionText = result.descriptionText
        val updateBtnText = result.updateBtnText
        val closeBtnText = result.closeBtnText

        // Gson can leave these non-null Kotlin fields null, so both null and empty texts fall back
        // to defaults.
        val title = if (headlineText.isNullOrEmpty()) "New Update available" else headlineText
        val message = if (descriptionText.isNullOrEmpty()) "Please update your app before using it !" else descriptionText
        val positiveText = if (updateBtnText.isNullOrEmpty()) "Update" else updateBtnText
        val negativeText = if (closeBtnText.isNullOrEmpty()) "Exit" else closeBtnText


        val dialog = AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(positiveText) { _, _ ->
                redirectToPlayStore(context)
            }
            .setNegativeButton(negativeText) { _, _ ->
                // Close the app (exit)
                if (context is Activity) {
                    // This finishes the task's activities; with a non-Activity context the button
                    // only dismisses the dialog.
                    context.finishAffinity()
                }
            }
            .create()

        // Both buttons dismiss the dialog, so this runs after either choice.
        dialog.setOnDismissListener {
            isDialogVisible = false // reset flag on dismiss
        }

        dialog.show()
        isDialogVisible = true
    }

    private fun redirectToPlayStore(context: Context) {
        try {
            // The market scheme needs a store app, and if starting it throws, the https listing is
            // opened instead.
            context.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.newssynergy.farm")
                )
            )
        } catch (e: Exception) {
            context.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.newssynergy.farm")
                )
            )
        }
    }

    /**
     * Strict comparison: current 41 against minimum 42 gives true, while an equal version shows
     * nothing.
     */
    private fun isNewVersionAvailable(currentVersion: Long, latestVersion: Long) = currentVersion < latestVersion
}
