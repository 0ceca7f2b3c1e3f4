/*
 * Shows a form for the company record and writes it back through the activity's shared
 * HomeViewModel. Once the view exists, it observes the view model's company LiveData to fill five
 * text fields. The save button builds a new Company from those fields, hands it to the view model
 * and asks HomeActivity to pop this fragment. A global layout listener, added in onViewCreated and
 * removed in onDestroyView, estimates whether the soft keyboard is open and hides the save button
 * while it is.
 */
package com.velnelin.laserexaminer.app.home

import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.velnelin.laserexaminer.R
import com.velnelin.laserexaminer.db.company.Company

class EditCompanyFragment : Fragment(), ViewTreeObserver.OnGlobalLayoutListener {
    companion object {
        internal val TAG: String? = this::class.qualifiedName
    }

    private lateinit var viewModel: HomeViewModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_edit_company, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The host must be HomeActivity for this cast to succeed; sharing its view model means
        // saves and company data are the same ones the rest of the home screen sees.
        viewModel = (activity as HomeActivity).viewModel

        // Observing with viewLifecycleOwner ties the subscription to this view, so setupFields
        // only runs while the fields can be found; a null company leaves them untouched.
        viewModel.company.observe(viewLifecycleOwner, Observer<Company> { company ->
            company?.let {
                setupFields(it)
            }
        })

        requireView().findViewById<ImageView>(R.id.back_button).setOnClickListener {
            activity?.onBackPressed()
        }

        requireView().findViewById<Button>(R.id.save_button).setOnClickListener {
            saveCompany()
        }

        context?.let {
           requireView().findViewById<Button>(R.id.save_button).typeface = ResourcesCompat.getFont(it, R.font.title_font)
        }

        // onDestroyView removes this same listener, so layout passes after the view is torn down
        // no longer reach the fragment.
        view.viewTreeObserver.addOnGlobalLayoutListener(this)
    }

    override fun onDestroyView() {
        view?.let {
            it.viewTreeObserver?.removeOnGlobalLayoutListener(this)
        }
        super.onDestroyView()
    }

    /*------------------------------- ViewTreeObserver.OnGlobalLayoutListener -------------------------------*/

    private var isKeyboardShowing = false

    /**
     * Keyboard height is estimated as root view height minus the bottom of the visible window
     * frame. Example: root 2000 px and visible bottom 1400 px give 600 px, above 2000 × 0.15 =
     * 300, so the keyboard counts as open; a bottom of 1900 gives 100 and counts as closed.
     */
    override fun onGlobalLayout() {
        val r = Rect()
        // Layout callbacks can still arrive when the fragment has no view, so the method just
        // returns then.
        val contentView = view ?: return

        contentView.getWindowVisibleDisplayFrame(r)
        val screenHeight = contentView.rootView.height
        val keypadHeight = screenHeight - r.bottom

        if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
            // keyboard is opened
            if (!isKeyboardShowing) {
                // Global layout fires on every layout pass, so the flag limits callbacks to real
                // open/closed transitions.
                isKeyboardShowing = true
                onKeyboardVisibilityChanged(true)
            }
        } else {
            // keyboard is closed
            if (isKeyboardShowing) {
                isKeyboardShowing = false
                onKeyboardVisibilityChanged(false)
            }
        }
    }

    /**
     * GONE rather than INVISIBLE, so the button also gives up its space while typing.
     */
    private fun onKeyboardVisibilityChanged(opened: Boolean) {
        requireView().findViewById<Button>(R.id.save_button).visibility = if (opened) View.GONE else View.VISIBLE
    }

    /**
     * Runs on every company emission, so text typed but not yet saved is replaced by the stored
     * values.
     */
    private fun setupFields(company: Company) {
        requireView().findViewById<EditText>(R.id.company_et).setText(company.name)
        requireView().findViewById<EditText>(R.id.address_et).setText(company.address)
        requireView().findViewById<EditText>(R.id.city_et).setText(company.city)
        requireView().findViewById<EditText>(R.id.phone_et).setText(company.phone)
        requireView().findViewById<EditText>(R.id.email_et).setText(company.email)
    }

    /**
     * A fresh Company is built from the field text rather than editing the observed one; the view
     * model stores it on a background coroutine, and the fragment is popped right away without
     * waiting for that write.
     */
    private fun saveCompany() {
        val company = Company()
        company.name = requireView().findViewById<EditText>(R.id.company_et).text.toString()
        company.address = requireView().findViewById<EditText>(R.id.address_et).text.toString()
        company.city = requireView().findViewById<EditText>(R.id.city_et).text.toString()
        company.phone = requireView().findViewById<EditText>(R.id.phone_et).text.toString()
        company.email = requireView().findViewById<EditText>(R.id.email_et).text.toString()
        viewModel.saveCompany(company)
        (activity as? HomeActivity)?.onCompanySaved()
    }
}
