/*
 * This onboarding screen reads a device serial code from the camera, through a continuously
 * decoding BarcodeView, or from ManualCodeDialog, and forwards a valid code to the host activity.
 * Both paths feed checkSerialDevice, which trims the text and accepts it only if it fits the
 * accepted pattern and not the rejected one. onCreateView asks for camera permission when it is
 * missing, configures the scanner and starts decoding. onResume and onPause then open and release
 * the camera with the fragment's lifecycle, finding the BarcodeView again in the view.
 */
package com.velnelin.laserexaminer.app.onboard.barcode

import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.zxing.BarcodeFormat
import com.google.zxing.ResultPoint
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.DefaultDecoderFactory
import com.journeyapps.barcodescanner.camera.CameraSettings
import com.velnelin.laserexaminer.R
import com.velnelin.laserexaminer.app.onboard.OnboardBaseActivity
import com.velnelin.laserexaminer.utils.replaceLeSubstrings
import java.util.regex.Pattern

class OnboardBarcodeFragment : Fragment(), ManualCodeDialog.Delegate {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_onboard_barcode, container, false)

        val activity = activity
        // Permission is requested when missing, but the scanner is set up either way.
        if (activity != null && ContextCompat.checkSelfPermission(activity, CAMERA)
            != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(activity, arrayOf(CAMERA), REQUEST_CAMERA)
        }

        view.findViewById<TextView>(R.id.insert_code_manually_tv)
            .setOnClickListener {
                Log.d(TAG, "Insert manual serial device")

                val manualCodeDialog = ManualCodeDialog()
                // This fragment receives the typed code through onSerialDevice.
                manualCodeDialog.setDelegate(this@OnboardBarcodeFragment)
                manualCodeDialog.show(parentFragmentManager, ManualCodeDialog.TAG)
            }

        val barcodeView = view.findViewById<BarcodeView>(R.id.barcodeView)

        val cameraSettings = CameraSettings()

        cameraSettings.focusMode = CameraSettings.FocusMode.CONTINUOUS
        cameraSettings.isMeteringEnabled = true
        cameraSettings.isBarcodeSceneModeEnabled = true
        cameraSettings.isAutoFocusEnabled = true
        cameraSettings.isContinuousFocusEnabled = true

        barcodeView.cameraSettings = cameraSettings

        // Decoding is limited to the formats listed in the companion object, and decodeContinuous
        // keeps calling callback for each decoded barcode instead of stopping after the first.
        barcodeView.decoderFactory = DefaultDecoderFactory(formats)
        barcodeView.decodeContinuous(callback)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val barcodeInfoTextView = requireView().findViewById<TextView>(R.id.barcode_instruction_tv)
        barcodeInfoTextView.text = barcodeInfoTextView.text.toString()
            .replaceLeSubstrings()
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume")
        val barcodeView = requireView().findViewById<BarcodeView>(R.id.barcodeView)
        barcodeView.resume()
    }

    override fun onPause() {
        super.onPause()
        Log.d(TAG, "onPause")
        val barcodeView = requireView().findViewById<BarcodeView>(R.id.barcodeView)
        barcodeView.pause()
    }

    private val callback = object : BarcodeCallback {
        override fun barcodeResult(result: BarcodeResult) {
            val text = result.text
            Log.d(TAG, "Barcode result: $text")
            // Results without text are ignored.
            if (text != null) {
                checkSerialDevice(text)
            }
        }

        override fun possibleResultPoints(resultPoints: List<ResultPoint>) {}
    }

    override fun onSerialDevice(deviceName: String) {
        Log.d(TAG, "Received manual serial device: $deviceName")
        checkSerialDevice(deviceName)
    }

    private fun checkSerialDevice(deviceName: String) {
        val trimmedName = deviceName.trim()
        // A code must be five uppercase letters or digits followed by six digits, such as
        // AB12C345678. A code such as MT6X1123456 fits that pattern too but also matches the
        // rejected pattern, so it returns here. Lowercase scanned text fails, because only the
        // manual dialog uppercases its input.
        if (!leCodePattern.matcher(trimmedName).matches() || facomCodePattern.matcher(trimmedName).matches()) {
            return
        }

        // The code reaches goToDiscover only when the host is an OnboardBaseActivity; otherwise a
        // valid code is dropped.
        Log.d(TAG, "Correct serial code: $trimmedName")
        (activity as? OnboardBaseActivity)?.goToDiscover(trimmedName)
    }

    companion object {
        /**
         * Request code sent with the camera permission request.
         */
        const val REQUEST_CAMERA = 1

        const val CAMERA = android.Manifest.permission.CAMERA

        var TAG = this::class.qualifiedName

        val formats = listOf(
            BarcodeFormat.UPC_E,
            BarcodeFormat.CODE_39,
            BarcodeFormat.CODE_128,
            BarcodeFormat.EAN_8,
            BarcodeFormat.EAN_13,
            BarcodeFormat.AZTEC,
            BarcodeFormat.PDF_417,
            BarcodeFormat.ITF,
            BarcodeFormat.DATA_MATRIX,
            BarcodeFormat.QR_CODE
        )

        // accepted serial code format
        private val leCodePattern = Pattern.compile("[A-Z0-9]{5}[0-9]{6}")

        // Facom serial codes, rejected
        private val facomCodePattern = Pattern.compile("MT6[A-Z0-9]{2}[0-9]{6}")
    }
}
