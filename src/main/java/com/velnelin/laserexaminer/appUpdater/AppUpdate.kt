package com.velnelin.laserexaminer.appUpdater

import com.github.javiersantos.appupdater.objects.Update

/**
 * Result of one update check. A failed check carries null for both, which the splash screen
 * treats as "no update".
 */
data class AppUpdate(val isUpdateAvailable: Boolean?, val update: Update?)
