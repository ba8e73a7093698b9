/*
 * Binds the wizard screen's views onto fields of WizardActivity, then shows or hides them
 * according to the wizard preferences. initialize starts one coroutine on the main thread that
 * looks up every view, then loads the logo from assets, then applies the preferences. The later
 * steps rely on the fields set in the first. Any exception inside that coroutine goes to
 * errorHandler and is only logged, so the remaining steps are skipped. The disclosure text is a
 * localized string formatted with the app's label and rendered as HTML.
 */
package com.welvilia.installationwzservices

import android.graphics.BitmapFactory
import android.text.Html
import android.text.Spanned
import android.view.View
import com.welvilia.installationservices.util.SiproLog
import java.io.IOException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Maneja la inicialización de la interfaz de usuario del WizardActivity.
 * Se encarga de configurar todos los componentes visuales de manera asíncrona.
 */
class WizardUIInitializer(private val activity: WizardActivity) {

    /**
     * Logs only the exception message; the failed coroutine ends there and the views keep whatever
     * state they had reached.
     */
    private val errorHandler = CoroutineExceptionHandler { _, exception ->
        SiproLog.e(message = "Error in WizardUIInitializer: ${exception.message}")
    }

    fun initialize() {
        // Runs on Dispatchers.Main because findViewById and view changes must happen on the UI
        // thread; each call creates a new scope.
        CoroutineScope(Dispatchers.Main + errorHandler).launch {
            // Inicializar las vistas
            activity.switchDataDisclosure = activity.findViewById(R.id.switchDataDisclosure)
            activity.btnDeny = activity.findViewById(R.id.btnDeny)
            activity.btnAllow = activity.findViewById(R.id.btnAllow)
            activity.btnContinue = activity.findViewById(R.id.btnContinue)
            activity.customerLogo = activity.findViewById(R.id.customerLogo)
            activity.textWelcomeTitle = activity.findViewById(R.id.textWelcomeTitle)
            activity.textTitleDataDisclosure = activity.findViewById(R.id.textTitleDataDisclosure)
            activity.textMessageDataDisclosure = activity.findViewById(R.id.textMessageDataDisclosure)
            activity.textTermsAndConditions = activity.findViewById(R.id.textTermsAndConditions)
            activity.dividerWelcome = activity.findViewById(R.id.dividerWelcome)
            activity.dividerDataDisclosure = activity.findViewById(R.id.dividerDataDisclosure)
            activity.progressBar = activity.findViewById(R.id.progressBar)

            // Cargar el logo
            loadLogoFromAsset()

            // Configurar la interfaz según las preferencias
            setupInterface()
        }
    }

    private fun loadLogoFromAsset() {
        try {
            // use closes the asset stream even if decoding throws; decodeStream returns null for
            // data it cannot decode, hence the check below.
            val bitmap = activity.applicationContext.assets.open("welvilia_wizard_logo.png").use {
                BitmapFactory.decodeStream(it)
            }
            if (bitmap != null) {
                activity.customerLogo?.setImageBitmap(bitmap)
            }
        } catch (e: IOException) {
            // Silent error handling
        }
        // The logo view is made visible whether or not a bitmap was set.
        activity.customerLogo?.visibility = View.VISIBLE
    }

    private suspend fun setupInterface() {
        // With no preferences object the method returns early, so the progress bar stays visible
        // and no optional section is shown.
        val preferences = WizardServices.iChannelWizardCommunication ?: return
        
        if (preferences.preloadShowPreambleText) {
            activity.textWelcomeTitle?.visibility = View.VISIBLE
            activity.dividerWelcome?.visibility = View.VISIBLE
        }
        
        // Any non-empty URL shows the terms view, and the activity fills it in.
        if (preferences.preloadTNCUrl.isNotEmpty()) {
            activity.textTermsAndConditions?.visibility = View.VISIBLE
            activity.displayTermsAndCondition()
        }
        
        if (preferences.preloadShowAppPermission) {
            activity.textTitleDataDisclosure?.visibility = View.VISIBLE
            activity.textMessageDataDisclosure?.text = getDisclosureDialog()
            activity.textMessageDataDisclosure?.visibility = View.VISIBLE
            activity.switchDataDisclosure?.visibility = View.VISIBLE
            activity.dividerDataDisclosure?.visibility = View.VISIBLE
            activity.checkDataDisclosure()
        }

        // Case-insensitive: "i" or "I" shows only Continue; any other value, including an empty
        // one, shows Deny and Allow.
        when (preferences.preloadOptIn.uppercase()) {
            "I" -> activity.btnContinue?.visibility = View.VISIBLE
            else -> {
                activity.btnDeny?.visibility = View.VISIBLE
                activity.btnAllow?.visibility = View.VISIBLE
            }
        }
        
        // Hidden only after every section above has been configured.
        activity.progressBar?.visibility = View.GONE
    }

    private suspend fun getDisclosureDialog(): Spanned {
        // Resolved outside the try below, so a failure here reaches errorHandler rather than the
        // fallback string.
        val applicationName = getApplicationName()
        // If formatting with the name throws, the string without the argument is used instead.
        val disclosureText = try {
            activity.getString(R.string.welvilia_disclosure_dialog_message, applicationName)
        } catch (e: Throwable) {
            activity.getString(R.string.welvilia_disclosure_dialog_message)
        }
        return Html.fromHtml(disclosureText, Html.FROM_HTML_MODE_LEGACY)
    }

    private suspend fun getApplicationName(): String {
        val applicationManager = activity.applicationContext.packageManager
        val applicationInfo = applicationManager.getApplicationInfo(
            activity.packageName, 
            0
        )
        // Label of this app's own package, looked up with no extra flags.
        return applicationManager.getApplicationLabel(applicationInfo).toString()
    }
}
