/*
 * Shows the last screen of the wearable firmware procedure and passes its button click to the
 * hosting WearProcedureFirmwareActivity, which then finishes with RESULT_OK. Once the view exists,
 * the button and label text from the layout are rewritten in place.
 */
package com.velnelin.laserexaminer.app.wearProcedure.firmware

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import com.velnelin.laserexaminer.R
import com.velnelin.laserexaminer.utils.replaceLeSubstrings

/**
 * [Fragment] to notify the user that the firmware update is now complete
 */
class FirmwareCompleteFragment: Fragment() {

    companion object {
        /**
         * Because this is evaluated inside the companion, the value is the companion object's
         * qualified name. The activity uses this same value both to tag this fragment and to look
         * it up, so the two match only while it is not reassigned.
         */
        var TAG = this::class.qualifiedName
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_onboard_completed, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Set the click listener for the button
        requireView().findViewById<Button>(R.id.complete_button).setOnClickListener { activity?.let { (it as? WearProcedureFirmwareActivity)?.onFirmwareProcedureCompleted() } }

        // The title font is applied only while the fragment has a context; otherwise the button
        // keeps the layout's typeface.
        context?.let { context ->
            val font = ResourcesCompat.getFont(context, R.font.title_font)
            requireView().findViewById<Button>(R.id.complete_button).setTypeface(font)
        }

        // Each text is read from the inflated layout and written back through replaceLeSubstrings,
        // so the wording itself lives in the layout's resources.
        requireView().findViewById<Button>(R.id.complete_button).text = requireView().findViewById<Button>(R.id.complete_button).text.toString().replaceLeSubstrings()

        requireView().findViewById<TextView>(R.id.ready_to_use_tv).text = requireView().findViewById<TextView>(R.id.ready_to_use_tv).text.toString().replaceLeSubstrings()
    }
}
