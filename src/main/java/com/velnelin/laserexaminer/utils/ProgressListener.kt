/*
 * Receives transfer progress as bytes read, total length and completion.
 */
package com.velnelin.laserexaminer.utils

interface ProgressListener {
    fun update(bytesRead: Long, contentLength: Long, done: Boolean)
}
