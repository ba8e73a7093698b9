/*
 * Shows a one-time opt-in wizard screen and reports its state to
 * WizardServices.iChannelWizardCommunication. Screen setup, the opt-in choice and the web view are
 * delegated to helpers created in onCreate, each given this activity. On start the activity closes
 * itself if the channel is missing or reports the permission as already shown; otherwise it marks
 * the wizard visible, and it marks it hidden again on stop. Closing disables this activity
 * component, tells the channel that registration is complete, and finishes.
 */
package com.welvilia.installationwzservices

import android.content.ComponentName
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat

import com.welvilia.installationservices.util.SiproLog

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Activity responsible for displaying the wizard screen for collecting user opt-in permissions.
 */
class WizardActivity : AppCompatActivity() {
    /**
     * These view fields are public and nullable, and every use goes through a safe call, so an
     * unassigned view makes its action do nothing.
     */
    var btnDeny: Button? = null
    var btnAllow: Button? = null
    var btnContinue: Button? = null
    var switchDataDisclosure: SwitchCompat? = null
    var textWelcomeTitle: TextView? = null
    var textTitleDataDisclosure: TextView? = null
    var textMessageDataDisclosure: TextView? = null
    var textTermsAndConditions: TextView? = null
    var customerLogo: ImageView? = null
    var dividerWelcome: View? = null
    var dividerDataDisclosure: View? = null
    var progressBar: ProgressBar? = null

    /**
     * Bound to the main looper; mainHandler posts work to it, and onDestroy drops whatever is
     * still pending.
     */
    private val mHandler = Handler(Looper.getMainLooper())

    private var uiInitializer: WizardUIInitializer? = null
    private var optInHandler: OptInHandler? = null
    private var webViewHelper: WebViewHelper? = null

    /**
     * Logs any exception thrown by the coroutines launched in onStart and onStop, so a failing
     * visibility update does not crash the activity.
     */
    private val errorHandler = CoroutineExceptionHandler { _, throwable ->
        SiproLog.e(message = "Error in WizardActivity: ${throwable.message}")
    }

    /**
     * Notify WizardServices that activity visibility status has changed.
     * @param value A boolean to indicate if the wizard is visible or not.
     */
    private fun setWizardVisibleStatus(value: Boolean) {
        WizardServices.iChannelWizardCommunication?.setWizardActivityVisible(value)
    }

    /**
     * onCreate is called when the activity is first created.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wizard)

        // Any failure while creating the helpers or initializing the screen closes the wizard,
        // which also disables the component.
        try {
            // Initialize components
            uiInitializer = WizardUIInitializer(this)
            optInHandler = OptInHandler(this)
            webViewHelper = WebViewHelper(this)

            uiInitializer?.initialize()
        } catch (_: Throwable) {
            closeWizardActivity()
        }
    }

    override fun onStart() {
        super.onStart()
        try {
            with(WizardServices.iChannelWizardCommunication) {
                // Inside with, this is the channel, so a null channel and an already-shown
                // permission both lead to closing.
                if (this == null || getPermissionShown()) {
                    closeWizardActivity()
                }
            }

            // The visibility update is dispatched to the main thread, so it runs after onStart
            // returns rather than inline.
            CoroutineScope(Dispatchers.Main + errorHandler).launch {
                setWizardVisibleStatus(true)
            }
        } catch (_: Throwable) {
            closeWizardActivity()
        }
    }

    override fun onStop() {
        super.onStop()
        CoroutineScope(Dispatchers.Main + errorHandler).launch {
            setWizardVisibleStatus(false)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        mHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Disables the WizardActivity in package manager, completes the registration process and
     * finishes the activity.
     */
    fun closeWizardActivity() {
        // DONT_KILL_APP keeps the process running; once disabled, this activity cannot be launched
        // again unless it is re-enabled.
        packageManager.setComponentEnabledSetting(
            ComponentName(packageName, "com.welvilia.installationwzservices.WizardActivity"),
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        )
        WizardServices.iChannelWizardCommunication?.completeRegistrationProcess()
        finish()
    }

    /**
     * Displays the Terms and Conditions with a clickable link to open the WebView.
     */
    fun displayTermsAndCondition() {
        val termsAndConditionText = getString(R.string.welvilia_term_and_condition_wizard)
        val clickableText = "${getString(R.string.welvilia_tcl)} "
        val linkText = getString(R.string.welvilia_tce)

        // clickableText already ends in a space, so two spaces separate it from linkText.
        val spannableStringBuilder = SpannableStringBuilder("$termsAndConditionText $clickableText $linkText")
        val clickableSpan = object : ClickableSpan() {
            override fun onClick(textView: View) {
                webViewHelper?.showWebView()
            }
        }

        // The start index skips the separating space after the terms text, and the span covers
        // clickableText including its trailing space but not linkText. For example, terms "Read"
        // (4 chars) and clickable "here " (5 chars) give a span from 5 to 10.
        spannableStringBuilder.setSpan(
            clickableSpan,
            termsAndConditionText.length + 1,
            termsAndConditionText.length + 1 + clickableText.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        textTermsAndConditions?.text = spannableStringBuilder

        // Without LinkMovementMethod, the ClickableSpan would not receive taps.
        textTermsAndConditions?.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Stores whether the data disclosure switch is checked.
     */
    fun checkDataDisclosure() {
        // The == true comparison stores false when the switch is unchecked or the view is null.
        WizardServices.iChannelWizardCommunication?.setPrefsDisclosureAccepted(switchDataDisclosure?.isChecked == true)
    }

    /**
     * Allow and Continue both opt in, and Deny opts out. The switch case calls
     * optInHandler.checkDataDisclosure, not this class's method of the same name. Unknown ids are
     * ignored.
     */
    fun onClickWizard(view: View) {
        when (view.id) {
            R.id.btnDeny -> {
                optInHandler?.handleUserOptIn(false)
            }
            R.id.btnAllow -> {
                optInHandler?.handleUserOptIn(true)
            }
            R.id.btnContinue -> {
                optInHandler?.handleUserOptIn(true)
            }
            R.id.switchDataDisclosure -> {
                optInHandler?.checkDataDisclosure()
            }
            R.id.textTermsAndConditions -> {
                webViewHelper?.showWebView()
            }
        }
    }

    /**
     * Runs action later on the main thread; anything still queued when the activity is destroyed
     * is discarded.
     */
    fun mainHandler(action: () -> Unit) {
        mHandler.post { action() }
    }
}
