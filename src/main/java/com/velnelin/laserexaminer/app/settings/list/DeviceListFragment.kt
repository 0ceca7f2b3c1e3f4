/*
 * Shows the saved devices in a list and wires the screen's add, back, licence and privacy
 * controls. The view model is taken from the host DeviceSettingsActivity and shared with it. The
 * fragment observes its devices, keeps the latest list and gives the adapter one DeviceItem per
 * device. The adapter reports taps back through onDeviceClick by ssid, which selects the matching
 * device in the view model and asks the host to open its settings. After the view exists,
 * onViewCreated rewrites label texts and turns the licence and privacy labels into underlined
 * links that fill the whole label.
 */
package com.velnelin.laserexaminer.app.settings.list

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.velnelin.laserexaminer.R
import com.velnelin.laserexaminer.app.html.HtmlViewerActivity
import com.velnelin.laserexaminer.app.settings.DeviceSettingsActivity
import com.velnelin.laserexaminer.app.settings.DeviceSettingsViewModel
import com.velnelin.laserexaminer.db.device.LEDevice
import com.velnelin.laserexaminer.utils.replaceLeSubstrings
import com.velnelin.laserexaminer.utils.LaserExaminerDocument

import java.util.Locale
import java.util.NoSuchElementException

class DeviceListFragment : Fragment(), DeviceClickListener {

    private lateinit var viewModel: DeviceSettingsViewModel
    /**
     * Replaced on each emission of the devices observer. onDeviceClick searches it by ssid, so it
     * stays empty until the first emission arrives.
     */
    private var deviceList: List<LEDevice> = emptyList()
    private lateinit var adapter: DeviceListAdapter

    private lateinit var addDeviceButton: ImageButton

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.fragment_device_list, container, false)

        // This cast throws ClassCastException if any activity other than DeviceSettingsActivity
        // hosts the fragment.
        viewModel = (activity as DeviceSettingsActivity).viewModel

        addDeviceButton = root.findViewById(R.id.add_new_device_button)
        addDeviceButton.visibility = View.VISIBLE

        val addDeviceText = root.findViewById<TextView>(R.id.add_new_device_tv)
        // The label copies the button's visibility so the two always show or hide together.
        addDeviceText.visibility = addDeviceButton.visibility

        addDeviceButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                (activity as? DeviceSettingsActivity)?.addNewDevice()
            }
        })

        val backButton = root.findViewById<ImageView>(R.id.back_button)
        backButton.setOnClickListener { activity?.onBackPressed() }

        val recyclerView: RecyclerView = root.findViewById(R.id.device_list_recycler_view)



        // Passing this fragment as the DeviceClickListener routes row taps back to onDeviceClick.
        adapter = DeviceListAdapter(context!!, this)
        recyclerView.adapter = adapter

        recyclerView.layoutManager = LinearLayoutManager(activity)
        val dividerItemDecoration = DividerItemDecoration(
            recyclerView.context,
            DividerItemDecoration.VERTICAL
        )
        // The !! throws if the divider drawable cannot be loaded.
        dividerItemDecoration.setDrawable(
            ContextCompat.getDrawable(recyclerView.context, R.drawable.divider_item)!!
        )
        recyclerView.addItemDecoration(dividerItemDecoration)

        // Using viewLifecycleOwner removes the observer when the view is destroyed, even if the
        // fragment itself lives on.
        viewModel.devices.observe(viewLifecycleOwner, Observer { allDevices ->
            deviceList = allDevices
            adapter.setDevices(allDevices.map {
                // A null firmware version shows as an empty string. The ssid is the row key that
                // onDeviceClick matches later.
                DeviceItem(it.ssid, it.firmwareVersion?.toString() ?: "")
            })
        })

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.add_new_device_tv).text =
            requireView().findViewById<TextView>(R.id.add_new_device_tv).text.toString()
                .replaceLeSubstrings()

        requireView().findViewById<TextView>(R.id.device_list_instructions).text =
            requireView().findViewById<TextView>(R.id.device_list_instructions).text.toString()
                .replaceLeSubstrings()

        // The privacy label is hidden here, but the code below still gives it a link span, so
        // making it visible again is enough to enable it.
        requireView().findViewById<TextView>(R.id.privacy_tv).visibility = View.GONE

        // Upper-casing with Locale.US keeps the result the same whatever the device language is.
        requireView().findViewById<TextView>(R.id.user_licence_tv).text =
            requireView().findViewById<TextView>(R.id.user_licence_tv).text.toString()
                .toUpperCase(Locale.US)

        // The span is built from the already upper-cased text, so it styles the final string.
        val uTermsSpan = SpannableString(requireView().findViewById<TextView>(R.id.user_licence_tv).text)

        val termsListener = object : ClickableSpan() {
            override fun onClick(widget: View) {
                Log.d(TAG, "Clicked termsSpan")
                showLicense()
            }

            override fun updateDrawState(ds: TextPaint) {
                // The colour is set only while the fragment still has a context; the underline is
                // applied either way.
                ds.let {
                    context?.let { context ->
                        ds.color = ContextCompat.getColor(context, R.color.textColor)
                    }
                    it.isUnderlineText = true
                }
            }
        }

        // The span runs from 0 to the text length, so a 12-character label gets a span from 0 to
        // 12 and the whole label is clickable. With EXCLUSIVE_EXCLUSIVE, text inserted at either
        // edge is not included in the span.
        uTermsSpan.setSpan(
            termsListener,
            0,
            requireView().findViewById<TextView>(R.id.user_licence_tv).text.toString().length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        requireView().findViewById<TextView>(R.id.user_licence_tv).text = uTermsSpan
        requireView().findViewById<TextView>(R.id.user_licence_tv).isClickable = true
        // A ClickableSpan receives taps only when the TextView uses LinkMovementMethod. The
        // transparent highlight hides the tap flash.
        requireView().findViewById<TextView>(R.id.user_licence_tv).movementMethod =
            LinkMovementMethod.getInstance()
        requireView().findViewById<TextView>(R.id.user_licence_tv).highlightColor =
            Color.TRANSPARENT

        requireView().findViewById<TextView>(R.id.privacy_tv).text =
            requireView().findViewById<TextView>(R.id.privacy_tv).text.toString()
                .toUpperCase(Locale.US)

        val pTermsSpan = SpannableString(requireView().findViewById<TextView>(R.id.privacy_tv).text)

        val pTermsListener = object : ClickableSpan() {
            override fun onClick(widget: View) {
                Log.d(TAG, "Clicked termsSpan")
                showFacomPrivacy()
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.let {
                    context?.let { context ->
                        ds.color = ContextCompat.getColor(context, R.color.textColor)
                    }
                    it.isUnderlineText = true
                }
            }
        }

        pTermsSpan.setSpan(
            pTermsListener,
            0,
            requireView().findViewById<TextView>(R.id.privacy_tv).text.toString().length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        requireView().findViewById<TextView>(R.id.privacy_tv).text = pTermsSpan
        requireView().findViewById<TextView>(R.id.privacy_tv).isClickable = true
        requireView().findViewById<TextView>(R.id.privacy_tv).movementMethod =
            LinkMovementMethod.getInstance()
        requireView().findViewById<TextView>(R.id.privacy_tv).highlightColor =
            Color.TRANSPARENT
    }

    override fun onDeviceClick(deviceName: String) {
        try {
            // first() throws NoSuchElementException if no device has this ssid, and the catch
            // below handles that. If several devices share an ssid, the earliest one wins.
            val selectedDevice: LEDevice = deviceList.first { it.ssid == deviceName }

            // The selection is stored in the shared view model before the host switches screens.
            viewModel.selectDevice(selectedDevice)

            (activity as? DeviceSettingsActivity)?.changeDeviceSettings()
        } catch (e: NoSuchElementException) {
            // An unmatched name is only logged, and no navigation happens.
            Log.e(TAG, e.localizedMessage ?: "")
        }
    }

    private fun showLicense() {
        context?.let {
            // When getPath returns null for the default locale, the licence viewer is not opened.
            LaserExaminerDocument.LICENSE.getPath(it, Locale.getDefault())?.let { path ->
                startActivity(HtmlViewerActivity.getIntent(context = it, htmlUrl = path))
            }
        }
    }

    /**
     * This is public so that FacomPrivacyClickListener can call it.
     */
    fun showFacomPrivacy() {
        activity?.let {
            val path = LaserExaminerDocument.PRIVACY.getPath(it, Locale.getDefault())
            // The path is parsed as a URI and handed to whichever app handles ACTION_VIEW, not
            // shown in HtmlViewerActivity.
            it.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(path)))
        }
    }

    companion object {
        /**
         * Inside the companion, this::class is the companion object's class, so the tag ends in
         * ".Companion". The type is nullable because qualifiedName can return null.
         */
        val TAG: String? = this::class.qualifiedName
    }

}
