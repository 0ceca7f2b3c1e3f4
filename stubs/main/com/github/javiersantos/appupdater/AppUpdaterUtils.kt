// Replacement of the AppUpdater library (com.github.javiersantos.appupdater), which no registry serves:
// reads the update feed (JSON: latestVersion, latestVersionCode, url, releaseNotes) off the main thread,
// compares it with the installed version and answers the listener on the main thread.
package com.github.javiersantos.appupdater

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.core.content.pm.PackageInfoCompat
import com.github.javiersantos.appupdater.enums.AppUpdaterError
import com.github.javiersantos.appupdater.enums.UpdateFrom
import com.github.javiersantos.appupdater.objects.Update
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL

class AppUpdaterUtils(private val context: Context) {

    interface UpdateListener {
        fun onSuccess(update: Update, isUpdateAvailable: Boolean)
        fun onFailed(error: AppUpdaterError)
    }

    private var updateFrom = UpdateFrom.JSON
    private var updateJson: String? = null
    private var listener: UpdateListener? = null

    /**
     * The source set here is stored but never read: start() always reads the JSON feed, whereas
     * the AppUpdater library fetches from the source this value names, such as Google Play or
     * GitHub.
     */
    fun setUpdateFrom(updateFrom: UpdateFrom) = apply { this.updateFrom = updateFrom }

    fun setUpdateJSON(url: String) = apply { updateJson = url }

    fun withListener(listener: UpdateListener) = apply { this.listener = listener }

    fun start() {
        val main = Handler(Looper.getMainLooper())
        Thread {
            val result: Any = try {
                read(URL(updateJson ?: throw MalformedURLException("no feed URL")))
            } catch (e: MalformedURLException) {
                AppUpdaterError.JSON_URL_MALFORMED
            } catch (e: IOException) {
                AppUpdaterError.NETWORK_NOT_AVAILABLE
            } catch (e: JSONException) {
                AppUpdaterError.JSON_ERROR
            }
            main.post {
                if (result is Update) listener?.onSuccess(result, isNewer(result))
                else listener?.onFailed(result as AppUpdaterError)
            }
        }.start()
    }

    private fun read(url: URL): Update {
        val json = JSONObject(url.readText())
        val notes = json.optJSONArray("releaseNotes")
        return Update(
            json.getString("latestVersion"),
            if (json.has("latestVersionCode")) json.getInt("latestVersionCode") else null,
            notes?.let { (0 until it.length()).joinToString("\n") { i -> it.getString(i) } },
            URL(json.getString("url"))
        )
    }

    /** By version code when the feed gives one, else by the dotted version name, part by part. */
    private fun isNewer(update: Update): Boolean {
        val installed = context.packageManager.getPackageInfo(context.packageName, 0)
        update.latestVersionCode?.let { return it > PackageInfoCompat.getLongVersionCode(installed) }
        val latest = update.latestVersion.split('.').map { it.toIntOrNull() ?: 0 }
        val current = (installed.versionName ?: "").split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(latest.size, current.size)) {
            val diff = latest.getOrElse(i) { 0 } - current.getOrElse(i) { 0 }
            if (diff != 0) return diff > 0
        }
        return false
    }
}
