// Stand-in for the maker's core module, which is not served: the one member that WizardServices implements.
package com.welvilia.core;

import androidx.annotation.NonNull;

public interface IWizardServices {

    void processCommand(@NonNull IChannelWizardCommunication iChannelWizardCommunication);
}
