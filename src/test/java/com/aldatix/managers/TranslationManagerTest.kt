/*
 * Checks TranslationManager's lookup: built-in texts are chosen by EdafApplication.languageCode,
 * and rows synced into Realm are laid over them. load sets the code before it calls
 * loadTranslations, because the texts that get loaded follow that code.
 */
package com.aldatix.managers

import com.aldatix.EdafApplication
import com.aldatix.models.Translation
import io.realm.Realm
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TranslationManagerTest {
    private fun load(language: String) {
        EdafApplication.languageCode = language
        TranslationManager.getOrCreateInstance().loadTranslations()
    }

    @Test
    fun givesTheBuiltInTextsOfTheLanguage() {
        load("DEU")
        assertEquals("Willkommen", TranslationManager.translate("Welcome"))
        load("I")
        assertEquals("Esci", TranslationManager.translate("Logout"))
        load("NL")
        assertEquals("Gebruikersnaam en wachtwoord onthouden", TranslationManager.translate("RememberUserNameAndPass"))
        load("TR")
        assertEquals("Hoşgeldiniz", TranslationManager.translate("Welcome"))
        // A key that has no text comes back unchanged, and a null key yields an empty string.
        assertEquals("NoSuchKey", TranslationManager.translate("NoSuchKey"))
        assertEquals("", TranslationManager.translate(null))
    }

    @Test
    fun overlaysTheSyncedRows() {
        load("DEU")
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction {
                // Each row holds one column per language, and for DEU the deu column is used, so
                // Welcome becomes Hallo and the eng value is ignored.
                it.createOrUpdateAllFromJson(Translation::class.java, JSONArray("""[{"keyName":"Welcome","deu":"Hallo","eng":"Hi"},{"keyName":"Invoices","deu":"Rechnungen"}]"""))
            }
            TranslationManager.cacheTranslations(realm)
        }
        assertEquals("Hallo", TranslationManager.translate("Welcome"))
        assertEquals("Rechnungen", TranslationManager.translate("Invoices"))
        // Cancel has no synced row, so the built-in German text remains; the synced rows add to
        // the built-in table rather than replace it.
        assertEquals("Abbrechen", TranslationManager.translate("Cancel"))
    }
}
