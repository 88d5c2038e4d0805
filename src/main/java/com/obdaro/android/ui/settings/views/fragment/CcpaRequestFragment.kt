/*
 * Collects a user's name, email, US state and request type for a privacy request, then offers a
 * prefilled email through an app chooser. newInstance copies a recipient address and three labels
 * from a CcpaConfiguration into the fragment arguments, and onCreateView reads them back before it
 * finds the views and labels the radio buttons. The send button runs validateAndSend, which shows
 * a toast for the first missing input. When all inputs pass, it subscribes to UserID.resolveId
 * and, on each emitted ID, gathers two more IDs and calls buildEmail. When the chooser returns,
 * the screen closes, and onDestroyView cancels any pending ID subscription.
 */
package com.obdaro.android.ui.settings.views.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.AdapterView.OnItemClickListener
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.obdaro.android.mln.application.Persistence
import com.obdaro.android.mln.application.user.UserID
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.settings.views.activity.CcpaActivity
import com.obdaro.mlndata.compliance.ccpa.CcpaConfiguration
import com.google.android.material.textfield.TextInputLayout
import com.newssynergy.farm.R

import rx.Subscription

/**
 * For generating CCPA request emails
 */
class CcpaRequestFragment : Fragment() {
    //View references
    private lateinit var stateSelector: AutoCompleteTextView
    /**
     * Assigned in onCreateView; reading any of these lateinit views before that has run throws, so
     * validateAndSend and buildEmail depend on the view already existing.
     */
    private lateinit var firstName: EditText
    private lateinit var lastName: EditText
    private lateinit var email: EditText
    private lateinit var requestGroup: RadioGroup
    private lateinit var requestLabel: TextView
    private lateinit var requestAccess: RadioButton
    private lateinit var requestDelete: RadioButton
    private lateinit var sendButton: Button

    //Values
    private var stationEmail = ""
    /**
     * Starts as the placeholder string R.string.initial_us_state_item and changes only when a
     * dropdown row is clicked, so typing a state without picking a row leaves the placeholder, and
     * validateAndSend then rejects it.
     */
    private lateinit var selectedState: String
    private var preferenceLabel = ""
    private var accessLabel = ""
    private var deleteLabel = ""

    //Subscriptions
    private var adIdSubscription: Subscription? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view: View = inflater.inflate(R.layout.fragment_ccpa_request, container, false)

        //Read from args
        arguments?.let { args ->
            stationEmail = args.getString(EXTRA_EMAIL).orEmpty()
            preferenceLabel = args.getString(EXTRA_PREFERENCE_LABEL).orEmpty()
            accessLabel = args.getString(EXTRA_ACCESS_LABEL).orEmpty()
            deleteLabel = args.getString(EXTRA_DELETE_LABEL).orEmpty()
        }

        //Find the input fields
        firstName = checkNotNull(view.findViewById<View>(R.id.fname) as? TextInputLayout) {
            "Unable to find view with id ${view.resources.getResourceEntryName(R.id.fname)} and type TextInputLayout"
        }.editText!!
        // Like firstName, each lookup uses a safe cast, so a missing id or a view of another type
        // fails with an IllegalStateException naming the resource entry; editText!! then fails if
        // the TextInputLayout has no inner EditText.
        lastName = checkNotNull(view.findViewById<View>(R.id.lname) as? TextInputLayout) {
            "Unable to find view with id ${view.resources.getResourceEntryName(R.id.lname)} and type TextInputLayout"
        }.editText!!
        email = checkNotNull(view.findViewById<View>(R.id.email) as? TextInputLayout) {
            "Unable to find view with id ${view.resources.getResourceEntryName(R.id.email)} and type TextInputLayout"
        }.editText!!
        //Set up the dropdown options for the state
        val adapter: ArrayAdapter<CharSequence?> = ArrayAdapter.createFromResource(requireContext(), R.array.us_states, R.layout.list_item)
        // The inner EditText must really be an AutoCompleteTextView, or the plain cast throws
        // ClassCastException.
        stateSelector = checkNotNull(view.findViewById<View>(R.id.state_selector) as? TextInputLayout) {
            "Unable to find view with id ${view.resources.getResourceEntryName(R.id.state_selector)} and type TextInputLayout"
        }.editText!! as AutoCompleteTextView
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        stateSelector.setAdapter(adapter)
        // The placeholder is stored here and compared again in validateAndSend, so both must read
        // the same string resource.
        selectedState = resources.getString(R.string.initial_us_state_item)
        // i is the clicked row's position in this adapter, so getItem(i) returns the text that row
        // shows; e.g. clicking the third visible row stores the third entry currently listed.
        stateSelector.setOnItemClickListener(OnItemClickListener { adapterView: AdapterView<*>?, view1: View?, i: Int, l: Long -> selectedState = adapter.getItem(i).toString() })

        //Set up preference lines
        requestLabel = checkNotNull(view.findViewById<View>(R.id.request_label) as? TextView) {
            "Unable to find view with id ${view.resources.getResourceEntryName(R.id.request_label)} and type TextView"
        }
        requestLabel.text = preferenceLabel
        requestGroup = checkNotNull(view.findViewById<View>(R.id.request_group) as? RadioGroup) {
            "Unable to find view with id ${view.resources.getResourceEntryName(R.id.request_group)} and type RadioGroup"
        }
        requestAccess = checkNotNull(view.findViewById<View>(R.id.request_access) as? RadioButton) {
            "Unable to find view with id ${view.resources.getResourceEntryName(R.id.request_access)} and type RadioButton"
        }
        requestAccess.text = accessLabel
        requestDelete = checkNotNull(view.findViewById<View>(R.id.request_delete) as? RadioButton) {
            "Unable to find view with id ${view.resources.getResourceEntryName(R.id.request_delete)} and type RadioButton"
        }
        requestDelete.text = deleteLabel

        //Set up send button
        sendButton = checkNotNull(view.findViewById<View>(R.id.send) as? Button) {
            "Unable to find view with id ${view.resources.getResourceEntryName(R.id.send)} and type Button"
        }
        // Each tap goes through validateAndSend; a tap while an ID lookup is still pending cancels
        // that lookup and starts a new one.
        sendButton.setOnClickListener(View.OnClickListener { validateAndSend() })
        return view
    }

    /**
     * Reached when the chooser started in buildEmail with request code 1 returns; neither
     * requestCode nor resultCode is checked, so backing out of the chooser also leaves this
     * screen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        //Close the screen once the email chooser returns
        activity?.let { it.onBackPressed() }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The safe cast means setBackIcon is called only when the host is a CcpaActivity; any
        // other host is skipped without error.
        activity?.let { activity ->
            (activity as? CcpaActivity)?.setBackIcon(0)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Unsubscribing stops a lookup still in flight, so its callback does not run after the
        // view is torn down; clearing the field leaves nothing for validateAndSend to cancel
        // later.
        adIdSubscription?.let { adIdSub ->
            adIdSub.unsubscribe()
            adIdSubscription = null
        }
    }

    /**
     * Checks run in a fixed order and only the first failure is shown; e.g. an empty first name
     * with no state chosen shows only "Missing first name". isNullOrEmpty lets whitespace-only
     * text pass.
     */
    private fun validateAndSend() {
        //Verify all data exists
        if (firstName.text.isNullOrEmpty()) {
            Toast.makeText(firstName.context, "Missing first name", Toast.LENGTH_LONG).show()
        } else if (lastName.text.isNullOrEmpty()) {
            Toast.makeText(firstName.context, "Missing last name", Toast.LENGTH_LONG).show()
        } else if (email.text.isNullOrEmpty()) {
            Toast.makeText(firstName.context, "Missing email", Toast.LENGTH_LONG).show()
        } else if (selectedState.equals(resources.getString(R.string.initial_us_state_item))) {
            Toast.makeText(firstName.context, "Must select a state", Toast.LENGTH_LONG).show()
        } else if (requestGroup.checkedRadioButtonId == View.NO_ID) {
            Toast.makeText(firstName.context, "Must select a request type", Toast.LENGTH_LONG).show()
        } else if (context == null) {
            // This branch keeps the requireContext calls below from throwing when the fragment is
            // not attached.
            Toast.makeText(firstName.context, "Unable to get Ad ID from system. Try again in a second", Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(firstName.context, "Building email...", Toast.LENGTH_LONG).show()

            //Unsub any old request and start new one to get ad id
            adIdSubscription?.let { sub -> sub.unsubscribe() }

            // The field values are read inside the callback, so edits made while the ID is being
            // resolved end up in the email. A new email chooser opens each time the observable
            // emits.
            adIdSubscription =  UserID.resolveId(requireContext(), true)
                .subscribe { adID: String ->
                    //Get push uuid
                    val pushUUUID: String = Persistence.getAnalyticTrackingUUID(AppStateManager.getSharedPreferences(firstName.context))

                    //Get GA uuid
                    val googleAnalyticsId: String = AppStateManager.getUUID(requireContext())

                    //Build and send email
                    buildEmail(firstName.text.toString(), lastName.text.toString(), email.text.toString(), adID, pushUUUID, googleAnalyticsId, selectedState)
                }
        }
    }

    private fun buildEmail(fname: String, lname: String, userEmail: String, adID: String, pushUUID: String, googleAnalyticsId: String, state: String) {
        //Get which request they wanted to make
        var request: String
        // validateAndSend shows a toast when neither access nor delete is checked, so one of the
        // two buttons is always selected by the time this runs.
        when (requestGroup.checkedRadioButtonId) {
            R.id.request_access -> request = "request"
            R.id.request_delete -> request = "delete"
            else -> throw IllegalStateException("Unknown button selected")
        }

        //Open email app
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "plain/text"
        // EXTRA_EMAIL takes an array; it holds the single stationEmail, which is "" when the
        // argument was missing.
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(stationEmail))
        intent.putExtra(Intent.EXTRA_SUBJECT, "Privacy Request - Brightwater Mobile App")
        intent.putExtra(
                Intent.EXTRA_TEXT,
                "\nI would like to $request my data.\n\nHere is my info:\n\nName: $fname $lname\nEmail: $userEmail\nState: $state\n\nAd ID: $adID\nGoogle Analytics ID: $googleAnalyticsId\nPush UUID: $pushUUID\n\nAdditional Info: -Feel free to add any info you feel is relevant-\n")
        // Request code 1 brings the result back to onActivityResult, which closes the screen.
        startActivityForResult(Intent.createChooser(intent, "Pick an app to send this email"), 1)
    }

    /**
     * The keys are prefixed with TAG, the class's simple name, so EXTRA_EMAIL is
     * "CcpaRequestFragment.EXTRA_EMAIL" and cannot collide with keys from other classes.
     */
    companion object {
        @JvmStatic
        val TAG: String = CcpaRequestFragment::class.java.simpleName
        private val EXTRA_EMAIL = "$TAG.EXTRA_EMAIL"
        private val EXTRA_PREFERENCE_LABEL = "$TAG.EXTRA_PREFERENCE_LABEL"
        private val EXTRA_ACCESS_LABEL = "$TAG.EXTRA_ACCESS_LABEL"
        private val EXTRA_DELETE_LABEL = "$TAG.EXTRA_DELETE_LABEL"
        @JvmStatic
        fun newInstance(ccpaConfig: CcpaConfiguration): CcpaRequestFragment {
            // Values go into arguments rather than fields because the arguments bundle is kept
            // when the system recreates the fragment, so onCreateView can read the same four
            // strings again.
            val fragment = CcpaRequestFragment()
            val bundle = Bundle()
            bundle.putString(EXTRA_EMAIL, ccpaConfig.requestText.email)
            bundle.putString(EXTRA_PREFERENCE_LABEL, ccpaConfig.requestText.preferenceLabel)
            bundle.putString(EXTRA_ACCESS_LABEL, ccpaConfig.requestText.accessLabel)
            bundle.putString(EXTRA_DELETE_LABEL, ccpaConfig.requestText.deleteLabel)
            fragment.arguments = bundle
            return fragment
        }
    }
}
