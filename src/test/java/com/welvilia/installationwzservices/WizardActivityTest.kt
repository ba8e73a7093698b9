/*
 * Robolectric tests that drive WizardActivity through a recording Channel handed to the
 * WizardServices singleton, then check which views show and which calls reach the channel. Each
 * test sets the channel's answers first, and start() hands it in before the activity is built
 * through its full setup lifecycle, so the wizard sees them from the start. The channel's call
 * list is the state every assertion reads, and its order matters. idle() drains the main looper
 * wherever the wizard's reaction may be posted rather than run at once.
 */
package com.welvilia.installationwzservices

import android.content.ComponentName
import android.content.pm.PackageManager
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.WebView
import com.welvilia.core.IChannelWizardCommunication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class WizardActivityTest {

    /** The hosting app's channel: its preferences are set per test, and it records each call it receives. */
    private class Channel(
        var optIn: String = "", var shown: Boolean = true, var alreadyShown: Boolean = false
    ) : IChannelWizardCommunication {
        /**
         * Calls are kept in arrival order, because several tests compare exact sequences or the
         * first or last entry.
         */
        val calls = mutableListOf<String>()
        override fun getPermissionShown() = alreadyShown
        override fun setWizardActivityVisible(visible: Boolean) { calls += "visible $visible" }
        override fun completeRegistrationProcess() { calls += "complete" }
        override fun updateOptInStatus(optInStatus: Boolean) { calls += "optIn $optInStatus" }
        override fun setPrefsDisclosureAccepted(accepted: Boolean) { calls += "disclosure $accepted" }
        /**
         * One flag drives all three sections: with shown false the terms URL comes back empty and
         * both preload flags are false.
         */
        override fun getPreloadTNCUrl() = if (shown) TERMS else ""
        override fun getPreloadShowPreambleText() = shown
        override fun getPreloadShowAppPermission() = shown
        override fun getPreloadOptIn() = optIn
    }

    /**
     * JUnit makes a new test instance for each test, so every test starts with empty opt-in, all
     * sections shown and the permission not yet shown.
     */
    private val channel = Channel()

    /**
     * The channel must be handed in before buildActivity, since the tests expect the wizard to use
     * whichever channel was handed in last.
     */
    private fun start(): ActivityController<WizardActivity> {
        WizardServices.getInstance().processCommand(channel)
        return Robolectric.buildActivity(WizardActivity::class.java).setup()
    }

    /**
     * A finished wizard is expected to disable its own component, which this reads back from the
     * package manager.
     */
    private fun isDisabled(wizard: WizardActivity) = wizard.packageManager.getComponentEnabledSetting(
        ComponentName(wizard, WizardActivity::class.java)
    ) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED

    /**
     * A null view maps to false, so a missing view fails any check that expects it visible.
     */
    private fun visible(vararg views: View?) = views.map { it?.visibility == View.VISIBLE }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun handsInTheOneChannelThatALaterCallReplaces() {
        val first = Channel()
        assertSame(WizardServices.getInstance(), WizardServices.getInstance())
        WizardServices.getInstance().processCommand(first)
        // start() hands in the test's channel after first, so every call goes to the later one and
        // first records nothing.
        start()
        assertTrue(first.calls.isEmpty())
        assertTrue("visible true" in channel.calls)
    }

    @Test
    fun opensWithEverySectionThatTheChannelAsksFor() {
        val wizard = start().get()
        assertEquals(List(10) { true }, visible(
            wizard.customerLogo, wizard.textWelcomeTitle, wizard.dividerWelcome, wizard.textTermsAndConditions,
            wizard.textTitleDataDisclosure, wizard.textMessageDataDisclosure, wizard.switchDataDisclosure,
            wizard.dividerDataDisclosure, wizard.btnDeny, wizard.btnAllow
        ))
        assertEquals(listOf(false, false), visible(wizard.btnContinue, wizard.progressBar))
        assertNotNull(wizard.customerLogo?.drawable)
        val appName = wizard.packageManager.getApplicationLabel(wizard.applicationInfo).toString()
        assertTrue(wizard.textMessageDataDisclosure?.text.toString().startsWith("$appName collects"))
        // The switch's initial off state is reported before anything else the wizard sends.
        assertEquals("disclosure false", channel.calls.first())
    }

    @Test
    fun showsContinueAloneForOptInIAndHidesSectionsTheChannelLeavesOut() {
        // With opt-in "i", Continue is the only button expected to show.
        channel.optIn = "i"
        channel.shown = false
        val wizard = start().get()
        assertEquals(listOf(true, false, false), visible(wizard.btnContinue, wizard.btnDeny, wizard.btnAllow))
        assertEquals(List(5) { false }, visible(
            wizard.textWelcomeTitle, wizard.textTermsAndConditions, wizard.textTitleDataDisclosure,
            wizard.switchDataDisclosure, wizard.progressBar
        ))
        // While the switch is hidden, no disclosure state is sent at all.
        assertFalse(channel.calls.any { it.startsWith("disclosure") })
    }

    @Test
    fun skipsWhenThePermissionWasShownOrNoChannelIsHandedIn() {
        // A permission already shown makes the wizard complete, disable itself and finish during
        // setup.
        channel.alreadyShown = true
        val wizard = start().get()
        assertTrue(isDisabled(wizard))
        assertTrue(wizard.isFinishing)
        assertTrue("complete" in channel.calls)

        // This writes the shared field directly; later tests still work because start() hands in a
        // channel again.
        WizardServices.iChannelWizardCommunication = null
        assertTrue(isDisabled(Robolectric.buildActivity(WizardActivity::class.java).setup().get()))
    }

    @Test
    fun reportsVisibilityOnStartAndStop() {
        val controller = start()
        assertEquals("visible true", channel.calls.last())
        // idle() runs any work posted during stop before the last recorded call is read.
        controller.pause().stop()
        idle()
        assertEquals("visible false", channel.calls.last())
    }

    @Test
    fun sendsEachAnswerAndCloses() {
        val wizard = start().get()
        // Clearing drops the setup calls, so only the three clicks are compared.
        channel.calls.clear()
        wizard.btnDeny!!.performClick()
        wizard.btnAllow!!.performClick()
        wizard.btnContinue!!.performClick()
        // Each button sends its answer and then "complete": Deny gives optIn false, while Allow
        // and Continue both give optIn true.
        assertEquals(listOf("optIn false", "complete", "optIn true", "complete", "optIn true", "complete"), channel.calls)
        assertTrue(isDisabled(wizard))
        assertTrue(wizard.isFinishing)
    }

    @Test
    fun sendsTheSwitchStateOnTap() {
        val wizard = start().get()
        // The switch starts off, so one tap turns it on and sends true.
        wizard.switchDataDisclosure!!.performClick()
        assertEquals("disclosure true", channel.calls.last())
    }

    @Test
    fun opensTheTermsInADialogWhoseLinksStayInside() {
        // The terms text must carry exactly one clickable span; single() throws on zero or on
        // several.
        val terms = start().get().textTermsAndConditions!!
        (terms.text as Spanned).getSpans(0, terms.text.length, ClickableSpan::class.java).single().onClick(terms)
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        val webView = dialog.findViewById<WebView>(R.id.webView)
        assertTrue(dialog.isShowing)
        assertEquals(TERMS, shadowOf(webView).lastLoadedUrl)
        // The progress bar shows while the page loads.
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.progressBarWebView).visibility)
        // Returning true with the link as the last loaded URL means a link opens inside the same
        // WebView and not outside the dialog.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "$TERMS/more"))
        assertEquals("$TERMS/more", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun closesTheTermsOnTheCloseImageOrALoadError() {
        val terms = start().get().textTermsAndConditions!!
        // A click on the whole text view also opens the dialog, not only a click on the span.
        terms.performClick()
        idle()
        val closed = ShadowDialog.getLatestDialog()
        closed.findViewById<View>(R.id.imageViewClose).performClick()
        assertFalse(closed.isShowing)

        terms.performClick()
        idle()
        val failed = ShadowDialog.getLatestDialog()
        val webView = failed.findViewById<WebView>(R.id.webView)
        // The four-argument onReceivedError is deprecated, hence the suppression; any load error
        // is expected to close the dialog.
        @Suppress("DEPRECATION")
        shadowOf(webView).webViewClient.onReceivedError(webView, -2, "unreachable", TERMS)
        assertFalse(failed.isShowing)
    }

    @Test
    fun runsQueuedActionsOnTheMainThreadUntilDestroyed() {
        val controller = start()
        var ranOn: Thread? = null
        // The action is posted from a worker thread, and join() ensures it is queued before the
        // looper is drained.
        Thread { controller.get().mainHandler { ranOn = Thread.currentThread() } }.apply { start(); join() }
        idle()
        assertSame(Looper.getMainLooper().thread, ranOn)

        var ran = false
        // This action is queued but not run before destroy, and it is expected to be dropped.
        controller.get().mainHandler { ran = true }
        controller.pause().stop().destroy()
        idle()
        assertFalse(ran)
    }

    @Test
    fun logsASetUpFailureInsteadOfThrowing() {
        // Kotlin delegation forwards every other member to the test channel, so only
        // getPreloadOptIn throws.
        val failing = object : IChannelWizardCommunication by channel {
            override fun getPreloadOptIn(): String = throw IllegalStateException("no opt-in")
        }
        WizardServices.getInstance().processCommand(failing)
        Robolectric.buildActivity(WizardActivity::class.java).setup()
        // The expected log text is "Error in WizardUIInitializer: " followed by the exception's
        // message.
        assertTrue(ShadowLog.getLogs().any { it.msg == "Error in WizardUIInitializer: no opt-in" })
    }

    private companion object {
        /**
         * The same URL is what the channel returns and what the WebView is expected to load.
         */
        const val TERMS = "https://example.com/terms"
    }
}
