/*
 * Keeps one lazily created WizardServices and, on each processCommand call, stores the given
 * channel in a static field, so it can be read without the instance.
 */
package com.welvilia.installationwzservices;

import android.util.Log;

import androidx.annotation.NonNull;

import com.welvilia.core.IChannelWizardCommunication;
import com.welvilia.core.IWizardServices;

public class WizardServices implements IWizardServices {

    private static WizardServices instance;

    public static IChannelWizardCommunication iChannelWizardCommunication;

    /**
     * Builds the instance on the first call and returns that same object afterwards.
     */
    public static WizardServices getInstance(){
        if (instance == null){
            instance = new WizardServices();
        }
        return instance;
    }

    @Override
    public void processCommand(@NonNull IChannelWizardCommunication iChannelWizardCommunication) {
        Log.d("WizardServices", "processCommand");
        // Writes the static field, so each call replaces the channel from any earlier call.
        this.iChannelWizardCommunication = iChannelWizardCommunication;
    }
}
