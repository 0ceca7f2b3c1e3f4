/*
 * Receives the URL that HomeViewModel gets from the GDPR API for a device.
 */
package com.velnelin.laserexaminer.app.home

interface GdprDelegate {
    fun onGdprUrl(konfortName: String, url: String)
}
