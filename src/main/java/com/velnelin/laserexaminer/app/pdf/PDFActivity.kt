/*
 * Displays a PDF in a PDFView, loading it from app assets or from a file. Callers pass the path
 * and source flag through getIntent, and onCreate reads them back under the same keys. It then
 * sets vertical swiping, double-tap zoom and antialiasing, and loads from the first page.
 */
package com.velnelin.laserexaminer.app.pdf

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

import com.github.barteksc.pdfviewer.PDFView
import com.velnelin.laserexaminer.R

import java.io.File

class PDFActivity : AppCompatActivity() {
    companion object {
        private val TAG = Companion::class.qualifiedName
        private const val FILE_PATH_ARG = "filePathArgument"
        private const val ASSET_FLAG_ARG = "assetFlagArg"

        /**
         * Building the intent here keeps the extra keys matched with onCreate; fileName is an
         * asset path when fromAssets is true, otherwise a file system path.
         */
        fun getIntent(context: Context, fileName: String, fromAssets: Boolean): Intent {
            return Intent(context, PDFActivity::class.java).apply {
                putExtra(FILE_PATH_ARG, fileName)
                putExtra(ASSET_FLAG_ARG, fromAssets)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdf)
        findViewById<WebView>(R.id.pdf_web_view).apply {
            webViewClient = WebViewClient()
        }

        val path = intent.extras?.getString(FILE_PATH_ARG)
        // When the flag or the extras are absent this yields false, so the path is opened as a
        // file.
        val fromAssets = intent.extras?.getBoolean(ASSET_FLAG_ARG) ?: false
        Log.d(TAG, "Received file path: $path). From assets? $fromAssets")
        // With no path extra nothing is loaded.
        path?.let {
            findViewById<PDFView>(R.id.pdf_view).run {
                if (fromAssets) {
                    fromAsset(path)
                } else {
                    fromFile(File(path))
                }
            }.run {
                enableSwipe(true)
                swipeHorizontal(false)
                enableDoubletap(true)
                defaultPage(0)
                enableAntialiasing(true)
                load()
            }

        }

    }
}
