package com.aldatix.shared.utils

import com.aldatix.EdafApplication
import java.util.Locale

/**
 * Applies the chosen locale to the application's resources, so that screens and services that read
 * them through the application context follow the language chosen at login.
 */
object LocaleManager {
    fun setLocale(locale: Locale) {
        val resources = EdafApplication.context?.resources ?: return
        val configuration = resources.configuration
        configuration.setLocale(locale)
        resources.updateConfiguration(configuration, resources.displayMetrics)
    }
}
