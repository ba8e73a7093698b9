/*
 * Runs the wizard once as a hosting app would and prints what happens instead of asserting. The
 * channel's callbacks print each call, so the output interleaves the wizard's calls with the
 * visible sections and the tap.
 */
package com.welvilia.installationwzservices

import android.view.View
import com.welvilia.core.IChannelWizardCommunication
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Stands in for the hosting app: implements the channel, hands it in and lets Android (Robolectric) start the
 * wizard, then taps Allow. Run it with `mvn test -Dtest=WizardExample`.
 */
@RunWith(RobolectricTestRunner::class)
class WizardExample {

    /**
     * Permission not yet shown, all sections on and an empty opt-in: by WizardActivityTest's
     * expectations this shows Deny and Allow but not Continue.
     */
    private val channel = object : IChannelWizardCommunication {
        override fun getPermissionShown() = false
        override fun setWizardActivityVisible(visible: Boolean) = println("app: setWizardActivityVisible($visible)")
        override fun completeRegistrationProcess() = println("app: completeRegistrationProcess()")
        override fun updateOptInStatus(optInStatus: Boolean) = println("app: updateOptInStatus($optInStatus)")
        override fun setPrefsDisclosureAccepted(accepted: Boolean) = println("app: setPrefsDisclosureAccepted($accepted)")
        override fun getPreloadTNCUrl() = "https://example.com/terms"
        override fun getPreloadShowPreambleText() = true
        override fun getPreloadShowAppPermission() = true
        override fun getPreloadOptIn() = ""
    }

    @Test
    fun run() {
        // The handoff must come before buildActivity so that the wizard finds this channel during
        // setup.
        WizardServices.getInstance().processCommand(channel)
        val wizard = Robolectric.buildActivity(WizardActivity::class.java).setup().get()
        // mapOf keeps insertion order, so lines print top to bottom; the text-bearing keys embed
        // the view's current text, and a null view prints nothing.
        mapOf(
            "logo" to wizard.customerLogo, "welcome title" to wizard.textWelcomeTitle,
            "terms: ${wizard.textTermsAndConditions?.text}" to wizard.textTermsAndConditions,
            "data disclosure: ${wizard.textMessageDataDisclosure?.text}" to wizard.textMessageDataDisclosure,
            "disclosure switch" to wizard.switchDataDisclosure, "Deny" to wizard.btnDeny,
            "Allow" to wizard.btnAllow, "Continue" to wizard.btnContinue, "progress bar" to wizard.progressBar
        ).forEach { (name, view) -> if (view?.visibility == View.VISIBLE) println("wizard shows $name") }
        println("user taps Allow")
        // The safe call makes the tap do nothing if the button was never bound.
        wizard.btnAllow?.performClick()
    }
}
