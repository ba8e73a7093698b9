/*
 * Relays the wizard's opt-in answer and disclosure switch state through the shared channel,
 * skipping the call when that channel is null.
 */
package com.welvilia.installationwzservices

class OptInHandler(private val activity: WizardActivity) {

    fun handleUserOptIn(optInStatus: Boolean) {
        WizardServices.iChannelWizardCommunication?.updateOptInStatus(optInStatus)
        activity.closeWizardActivity()
    }

    fun checkDataDisclosure() {
        WizardServices.iChannelWizardCommunication?.setPrefsDisclosureAccepted(activity.switchDataDisclosure?.isChecked == true)
    }
}
