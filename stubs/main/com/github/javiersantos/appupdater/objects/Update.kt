// Replacement of the AppUpdater library (com.github.javiersantos.appupdater), which no registry serves:
// the latest release that the update feed announces.
package com.github.javiersantos.appupdater.objects

import java.net.URL

class Update(
    val latestVersion: String,
    val latestVersionCode: Int?,
    val releaseNotes: String?,
    val urlToDownload: URL
)
