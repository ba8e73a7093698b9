// Stand-in for the maker's core module, which is not served: the channel that the hosting app implements and
// hands in, with the members that the wizard calls.
package com.welvilia.core;

public interface IChannelWizardCommunication {

    boolean getPermissionShown();

    void setWizardActivityVisible(boolean visible);

    void completeRegistrationProcess();

    void updateOptInStatus(boolean optInStatus);

    void setPrefsDisclosureAccepted(boolean accepted);

    String getPreloadTNCUrl();

    boolean getPreloadShowPreambleText();

    boolean getPreloadShowAppPermission();

    String getPreloadOptIn();
}
