package com.aldatix

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import com.aldatix.managers.TranslationManager
import com.aldatix.shared.utils.Migration
import io.realm.Realm
import io.realm.RealmConfiguration
import java.util.Locale

/**
 * The application: opens the Realm store (schema 13 with its migration), the "Globals" settings
 * store and the texts of the chosen language, and holds the language and locale the rest of the
 * app reads through the companion.
 */
class EdafApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        application = this
        settings = Settings(getSharedPreferences("Globals", Context.MODE_PRIVATE))
        Realm.init(this)
        Realm.setDefaultConfiguration(
            RealmConfiguration.Builder().schemaVersion(SCHEMA_VERSION).migration(Migration()).build()
        )
        TranslationManager.getOrCreateInstance()
    }

    /** The key-value store of the app's globals (token, user, settings, selected customer, …). */
    class Settings(private val preferences: SharedPreferences) {
        fun getString(key: String, defaultValue: String): String? = preferences.getString(key, defaultValue)
        fun getInt(key: String, defaultValue: Int): Int = preferences.getInt(key, defaultValue)
        fun saveString(key: String, value: String?) = preferences.edit().putString(key, value).apply()
        fun saveLong(key: String, value: Long) = preferences.edit().putLong(key, value).apply()
        fun saveInt(key: String, value: Int) = preferences.edit().putInt(key, value).apply()
        fun saveBoolean(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()
    }

    companion object {
        const val SCHEMA_VERSION = 13L
        private var application: EdafApplication? = null

        lateinit var settings: Settings

        /** A fresh reference to the default Realm; the caller closes it. */
        val realm: Realm? get() = if (application == null) null else Realm.getDefaultInstance()

        val context: Context? get() = application?.applicationContext

        /**
         * The language chosen at login ("selectedLanguage"): one of the TranslationManager codes
         * (ESP, ENG, DEU, I, NL, FRA, TR); "" until chosen.
         */
        var languageCode: String?
            get() = settings.getString("selectedLanguage", "")
            set(value) = settings.saveString("selectedLanguage", value)

        /** The locale of the language chosen at login ("selectedLanguage"); the device's until one is chosen. */
        val locale: Locale
            get() = settings.getString("selectedLanguage", "")!!.let { if (it.isEmpty()) Locale.getDefault() else Locale(it.lowercase(Locale.ROOT)) }
    }
}
