/*
 * Shows a full-screen dialog in which the user reads HTML fraud terms and enters a first and last
 * name before agreeing or cancelling. Its look, its terms and any prefilled names come from the
 * shared CXAppConfig instance. The names typed are written back to that instance on agree and on
 * cancel. The host activity must implement FraudAcceptanceListener. onViewCreated binds it and
 * later reports true when the user agrees, or false once a cancel is confirmed.
 */
package com.nornebex.videocollaboration.app.activities_fragments

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.text.Editable
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout

import com.nornebex.videocollaboration.app.R
import com.nornebex.videocollaboration.app.common.CXAppConfig
import com.nornebex.videocollaboration.app.util.CXStringUtils

import kotlin.math.pow
import kotlin.math.sqrt

class FraudAcceptanceDialogFragment : DialogFragment() {
    /**
     * Null until onViewCreated runs; the click handlers dereference it with !!, so they rely on
     * that order.
     */
    private var listener: FraudAcceptanceListener? = null
    /**
     * Together with lastName, holds the current text of the name fields. It is seeded from the
     * config, updated by the text watchers, and read to enable the agree button and to save names.
     */
    private var firstName: String? = null
    private var lastName: String? = null

    // support-fragment 28.0.0 has no requireView(); same contract as the later library's.
    private fun requireView(): View = view ?: throw IllegalStateException("Fragment $this did not return a View from onCreateView")

    interface FraudAcceptanceListener {
        // Agreed is nullable, but this class only ever passes true or false.
        fun didDismissFraudAcceptanceDialog(dialog: FraudAcceptanceDialogFragment, agreed: Boolean?)
    }

    override fun onStart() {
        super.onStart()
        val width = ViewGroup.LayoutParams.MATCH_PARENT
        val height = ViewGroup.LayoutParams.MATCH_PARENT
        // Throws if the fragment is embedded rather than shown as a dialog, because there is then
        // no dialog or window to size.
        dialog!!.window!!.setLayout(width, height)
        // A transparent window background lets the layout's own background fill the full-screen
        // area.
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    private fun isTablet(): Boolean {
        val wm = requireActivity().windowManager
        val display = wm!!.defaultDisplay
        val metrics = DisplayMetrics()
        display!!.getMetrics(metrics)
        // Pixels divided by dots per inch gives inches on each axis. For example, 1200x1920 px at
        // 240 dpi gives 5 x 8 in, a diagonal of about 9.43 in, which counts as a tablet.
        val widthInches = metrics.widthPixels / metrics.xdpi
        val heightInches = metrics.heightPixels / metrics.ydpi
        val diagonalInches = sqrt(widthInches.toDouble().pow(2.0) + heightInches.toDouble().pow(2.0))
        // Any diagonal of 7 inches or more counts as a tablet.
        return diagonalInches >= 7
    }

    /** The system calls this to get the DialogFragment's layout, regardless
     * of whether it's being displayed as a dialog or an embedded fragment.  */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the dialog or container attaches the returned view itself.
        return inflater.inflate(R.layout.fraud_acceptance_dialog_fragment, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A theme of 0 keeps the default theme for STYLE_NORMAL.
        setStyle(STYLE_NORMAL, 0)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        try {
            // Keep the host activity as FraudAcceptanceListener so events can be sent to it
            listener = activity as FraudAcceptanceListener
        } catch (e: ClassCastException) {
            // The activity doesn't implement the interface, throw exception
            throw ClassCastException(activity!!.toString() + " must implement FraudAcceptanceListener")
        }
        // requireView() throws if onCreateView produced no view, so each lookup below depends on
        // the inflated layout.
        requireView().findViewById<RelativeLayout>(R.id.dialog_fragment_container)
                .background = CXAppConfig.getSharedInstance().backgroundPortraitDrawable
        // Without a banner in the config, the layout's own image stays in place.
        if (CXAppConfig.getSharedInstance().bannerImageDrawable != null) {
            requireView().findViewById<ImageView>(R.id.banner_image)
                    .setImageDrawable(CXAppConfig.getSharedInstance().bannerImageDrawable)
        }
        requireView().findViewById<WebView>(R.id.webview_fraud_language).settings.javaScriptEnabled = true
        var fraudText = CXAppConfig.getSharedInstance().fraudText
        // The terms are an HTML string from the config rather than a page, so the base and history
        // URLs are empty; JavaScript in that HTML can run because it was enabled just above.
        requireView().findViewById<WebView>(R.id.webview_fraud_language).loadDataWithBaseURL("", fraudText, "text/html", "UTF-8", "")
        requireView().findViewById<EditText>(R.id.first_name_edit_text).setBackgroundColor(Color.WHITE)
        requireView().findViewById<EditText>(R.id.last_name_edit_text).setBackgroundColor(Color.WHITE)
        firstName = CXAppConfig.getSharedInstance().userFirstName
        lastName = CXAppConfig.getSharedInstance().userLastName
        // Blank stored names are not copied in, so those fields keep the layout's initial text.
        if (!CXStringUtils.isNullOrBlank(firstName)) {
            requireView().findViewById<EditText>(R.id.first_name_edit_text)
                    .setText(firstName!!)
        }
        if (!CXStringUtils.isNullOrBlank(lastName)) {
            requireView().findViewById<EditText>(R.id.last_name_edit_text)
                    .setText(lastName!!)
        }
        // This sets the initial state. For example, a first name of "Ann" and a blank last name
        // leave the button disabled until a last name is typed.
        requireView().findViewById<Button>(R.id.agree_button).isEnabled = (!CXStringUtils.isNullOrBlank(firstName) && !CXStringUtils.isNullOrBlank(lastName))
        // The watchers are added after the prefill, so the setText calls above do not trigger
        // them.
        requireView().findViewById<EditText>(R.id.first_name_edit_text).addTextChangedListener(
                object : TextWatcher {
                    override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                        // This runs on every edit, so the button state always matches the current
                        // text of both fields.
                        firstName = charSequence.toString()
                        requireView().findViewById<Button>(R.id.agree_button).isEnabled = (!CXStringUtils.isNullOrBlank(firstName) && !CXStringUtils.isNullOrBlank(lastName))
                    }

                    override fun afterTextChanged(editable: Editable) {}
                })
        requireView().findViewById<EditText>(R.id.last_name_edit_text).addTextChangedListener(
                object : TextWatcher {
                    override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                        lastName = charSequence.toString()
                        requireView().findViewById<Button>(R.id.agree_button).isEnabled = (!CXStringUtils.isNullOrBlank(firstName) && !CXStringUtils.isNullOrBlank(lastName))
                    }

                    override fun afterTextChanged(editable: Editable) {}
                })
        requireView().findViewById<Button>(R.id.agree_button).setOnClickListener { view: View? ->
            // The host sends the names held in CXAppConfig, so the typed ones are stored first.
            CXAppConfig.getSharedInstance().userFirstName = firstName
            CXAppConfig.getSharedInstance().userLastName = lastName
            // The fragment does not dismiss itself; closing it is left to the listener.
            listener!!.didDismissFraudAcceptanceDialog(this, true)
        }
        requireView().findViewById<Button>(R.id.cancel_button).setOnClickListener { view: View? ->
            if (!CXStringUtils.isNullOrBlank(firstName)) {
                // Unlike agree, cancel saves only non-blank names, so clearing a field does not
                // erase a name already stored in the config.
                CXAppConfig.getSharedInstance().userFirstName = firstName
            }
            if (!CXStringUtils.isNullOrBlank(lastName)) {
                CXAppConfig.getSharedInstance().userLastName = lastName
            }
            // Choosing no does nothing and leaves the fraud dialog open. Only yes reports false to
            // the listener.
            AlertDialog.Builder(requireActivity())
                    .setTitle(requireActivity().resources.getText(R.string.cancel))
                    .setMessage(requireActivity().resources.getText(R.string.must_agree_to_fraud_language))
                    .setNegativeButton(android.R.string.no) { dialog, which -> }
                    .setPositiveButton(android.R.string.yes)
                    { dialog, which: Int ->
                        listener!!.didDismissFraudAcceptanceDialog(this, false)
                    }.show()
        }
    }
}
