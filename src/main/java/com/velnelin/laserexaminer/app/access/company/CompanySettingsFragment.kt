/*
 * Shows and saves the company record. The view model's company LiveData fills five text fields.
 * The save button copies those fields into a new Company, hands it to the view model, and then
 * tells the hosting AccessActivity that the step is complete. A global layout listener is
 * registered in onViewCreated and removed in onDestroyView. It estimates whether the soft keyboard
 * is open and hides the save button while it is.
 */
package com.velnelin.laserexaminer.app.access.company

import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.EditText

import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.velnelin.laserexaminer.R
import com.velnelin.laserexaminer.app.access.AccessActivity
import com.velnelin.laserexaminer.db.company.Company

import java.util.Timer
import java.util.TimerTask

class CompanySettingsFragment : Fragment(), ViewTreeObserver.OnGlobalLayoutListener {

    private var viewModel: CompanySettingsViewModel? = null
    /**
     * Holds the last keyboard state reported, so onKeyboardVisibilityChanged runs only when the
     * state flips, not on every layout pass.
     */
    private var isKeyboardShowing = false

    companion object {
        val TAG = CompanySettingsFragment.Companion::class.qualifiedName
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        viewModel = ViewModelProvider(this).get(CompanySettingsViewModel::class.java)
        return inflater.inflate(R.layout.fragment_company_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Null emissions are skipped, so the fields keep whatever was typed until a stored company
        // arrives; each later emission overwrites all five fields.
        viewModel?.company?.observe(viewLifecycleOwner, Observer {
            if (it != null) {
                setupFields(it)
            }
        })

        view.findViewById<Button>(R.id.save_button).setOnClickListener {
            saveCompany()
        }

        context?.let { context ->
            val typeface = ResourcesCompat.getFont(context, R.font.title_font)
            val saveButton = view.findViewById<Button>(R.id.save_button)
            saveButton.typeface = typeface
        }

        // Registered on the fragment's view tree and removed in onDestroyView, because the
        // fragment can outlive its view.
        requireView().viewTreeObserver.addOnGlobalLayoutListener(this)
    }

    override fun onDestroyView() {
        view?.let { rootView ->
            val obs = rootView.viewTreeObserver
            if (obs != null) {
                obs.removeOnGlobalLayoutListener(this)
            }
        }
        super.onDestroyView()
    }

    /**
     * Measures the gap below the visible window frame. For example, a root height of 2000 with a
     * visible bottom of 1400 gives 600, which is above the 300 threshold, so the keyboard counts
     * as shown.
     */
    override fun onGlobalLayout() {
        val r = Rect()
        view?.let { rootView ->
            rootView.getWindowVisibleDisplayFrame(r)
            val screenHeight: Int = rootView.rootView.height

            val keypadHeight: Int = screenHeight - r.bottom
            // The 15% margin keeps a small bottom gap, such as a system bar, from being read as an
            // open keyboard.
            if (keypadHeight > screenHeight * 0.15) {
                if (!isKeyboardShowing) {
                    isKeyboardShowing = true
                    onKeyboardVisibilityChanged(true)
                }
            } else {
                if (isKeyboardShowing) {
                    isKeyboardShowing = false
                    onKeyboardVisibilityChanged(false)
                }
            }
        }
    }

    private fun onKeyboardVisibilityChanged(opened: Boolean) {
        val visibility = if (opened) View.GONE else View.VISIBLE
        requireView().findViewById<Button>(R.id.save_button).visibility = visibility
    }

    private fun setupFields(company: Company) {
        requireView().findViewById<EditText>(R.id.company_et).setText(company.name)
        requireView().findViewById<EditText>(R.id.address_et).setText(company.address)
        requireView().findViewById<EditText>(R.id.city_et).setText(company.city)
        requireView().findViewById<EditText>(R.id.phone_et).setText(company.phone)
        requireView().findViewById<EditText>(R.id.email_et).setText(company.email)
    }

    private fun saveCompany() {

        // If all five fields are empty, nothing is saved and the step completes at once.
        if (anyFieldEdited()) {
            // A fresh Company is built only from the field texts; nothing else from the observed
            // company is copied into it.
            val company = Company()
            company.name = requireView().findViewById<EditText>(R.id.company_et).text.toString()
            company.address = requireView().findViewById<EditText>(R.id.address_et).text.toString()
            company.city = requireView().findViewById<EditText>(R.id.city_et).text.toString()
            company.phone = requireView().findViewById<EditText>(R.id.phone_et).text.toString()
            company.email = requireView().findViewById<EditText>(R.id.email_et).text.toString()

            viewModel?.setCompany(company)

            // Disabled so that repeated taps cannot start more saves during the 500 ms wait.
            requireView().findViewById<Button>(R.id.save_button).apply {
                isEnabled = false
            }

            // After 500 ms the timer's own thread cancels the timer and posts completion to the UI
            // thread; if the fragment has no activity by then, nothing runs.
            val timer = Timer()
            timer.schedule(object : TimerTask() {
                override fun run() {
                    timer.cancel()
                    activity?.runOnUiThread {
                        (activity as? AccessActivity)?.onCompleted()
                    }
                }

            }, 500)
        } else {
            (activity as? AccessActivity)?.onCompleted()
        }
    }

    private fun anyFieldEdited(): Boolean {
        val fields = listOf(R.id.company_et, R.id.address_et, R.id.city_et, R.id.phone_et, R.id.email_et)
        for (id in fields) {
            // Returns true at the first field holding any text, whether or not it differs from the
            // loaded company.
            if (requireView().findViewById<EditText>(id).text.isNullOrEmpty().not()) {
                return true
            }
        }

        return false
    }

}
