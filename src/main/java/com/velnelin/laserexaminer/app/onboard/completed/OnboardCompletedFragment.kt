/*
 * Shows the last onboarding screen, whose button closes the host activity's shared connection if
 * it is open and then reports that onboarding is done. The host must be an OnboardBaseActivity:
 * onCreateView takes its Communication before inflating, and onViewCreated then wires the button
 * and restyles the texts.
 */
package com.velnelin.laserexaminer.app.onboard.completed

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment

import com.velnelin.carelib.communication.Communication
import com.velnelin.laserexaminer.R
import com.velnelin.laserexaminer.app.onboard.OnboardBaseActivity
import com.velnelin.laserexaminer.utils.replaceLeSubstrings

class OnboardCompletedFragment : Fragment() {
    companion object {
        /**
         * Inside the companion, this refers to the companion object, so the name ends in
         * ".Companion".
         */
        var TAG: String? = this::class.qualifiedName
    }

    lateinit var communication: Communication

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // This is a hard cast, so any other host activity makes it throw a ClassCastException.
        communication = (activity as OnboardBaseActivity).communication
        return inflater.inflate(R.layout.fragment_onboard_completed, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.complete_button).setOnClickListener {
            // Disconnect is called only while a connection is open.
            if(communication.isConnected) {
                communication.disconnect()
            }
            (activity as? OnboardBaseActivity)?.onOnboardFinished()
        }
        // If there is no context, the button keeps its default typeface.
        context?.let {
            val typeface: Typeface? = ResourcesCompat.getFont(it, R.font.title_font)
            requireView().findViewById<Button>(R.id.complete_button).typeface = typeface
        }
        // Text set in the layout is passed through replaceLeSubstrings and written back.
        requireView().findViewById<Button>(R.id.complete_button).text = replaceLeSubstrings(requireView().findViewById<Button>(R.id.complete_button).text.toString())
        requireView().findViewById<TextView>(R.id.ready_to_use_tv).text = replaceLeSubstrings(requireView().findViewById<TextView>(R.id.ready_to_use_tv).text.toString())

    }
}
