/*
 * Keeps one process-wide map from UI string keys to display text and serves lookups from it. The
 * first getOrCreateInstance call runs the private constructor, which allocates the static map and
 * fills it from hard-coded tables for the language code read from EdafApplication.
 * cacheTranslations can then overlay rows from the Realm Translation table, choosing the column
 * for the same code. translate looks a key up and falls back to the key itself, and
 * translateButton and translateTitle apply it to a view, using the view's tag or title as the key.
 * getDeviceLanguageCode maps the device locale to the same set of codes the tables use, and
 * because the map is null until the first instance exists, getOrCreateInstance must run before
 * translate or cacheTranslations.
 */
package com.aldatix.managers;

import android.widget.Button;

import com.aldatix.EdafApplication;
import com.aldatix.libraries.ui.components.listItems.EdfSingleLineLayout;
import com.aldatix.models.Translation;
import com.aldatix.shared.utils.Utils;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Static facade over Companion: each public static method except the instance and map accessors
 * only forwards to the single Companion object, so the behaviour lives there, and the private
 * constructor is the only place translationMap is assigned.
 */
public final class TranslationManager {
    /**
     * Shared key-to-text map read by translate and written by loadTranslations and
     * cacheTranslations. It stays null until the first TranslationManager is constructed, and each
     * construction swaps in a new empty HashMap, dropping everything put before. volatile makes
     * the newly assigned reference visible to other threads.
     */
    private static volatile Map translationMap;
    /**
     * Single Companion object holding the implementations; its constructor is private, so this
     * field is the only instance and every static forwarder below goes through it.
     */
    public static final Companion Companion = new Companion();

    /**
     * Private, so instances come only from Companion.getOrCreateInstance. Assigning the static map
     * before calling loadTranslations is required, because loadTranslations writes straight into
     * translationMap and would throw NullPointerException on a null map.
     */
    private TranslationManager() {
        translationMap = new HashMap();
        loadTranslations();
    }

    /**
     * The singleton, null until getOrCreateInstance first runs or after setInstance(null). The
     * double-checked locking in getOrCreateInstance relies on this field being volatile so that a
     * thread that skips the lock never sees a reference to a partly constructed object.
     */
    private static volatile TranslationManager instance;

    /**
     * Returns the current instance without creating one, so callers can get null;
     * getOrCreateInstance is the call to use when an instance is required.
     */
    public static final TranslationManager getInstance() {
        return instance;
    }

    /**
     * Replaces the singleton without touching translationMap. Passing null makes the next
     * getOrCreateInstance build a new instance, whose constructor replaces the map and reloads
     * only the built-in strings, so values put by cacheTranslations are gone until it is called
     * again.
     */
    public static final void setInstance(TranslationManager instance) {
        TranslationManager.instance = instance;
    }

    /**
     * Forwards to Companion.translate; an instance must already exist, because the lookup reads
     * translationMap, which is null before the first construction.
     */
    public static final String translate(String key) {
        return Companion.translate(key);
    }

    /**
     * Forwards to Companion.getOrCreateInstance; the first call is what makes translationMap
     * non-null for translate, cacheTranslations and getTranslationMap.
     */
    public static final TranslationManager getOrCreateInstance() {
        return Companion.getOrCreateInstance();
    }

    /**
     * Forwards to Companion.translateButton, which replaces the button text with the translation
     * of its tag.
     */
    public static final void translateButton(Button button) {
        Companion.translateButton(button);
    }

    /**
     * Forwards to Companion.translateTitle, which writes the translation of the view's title into
     * its title text view.
     */
    public static final void translateTitle(EdfSingleLineLayout view) {
        Companion.translateTitle(view);
    }

    /**
     * Forwards to Companion.getDeviceLanguageCode; it needs no instance, since it reads only the
     * default Locale and Utils.
     */
    public static final String getDeviceLanguageCode() {
        return Companion.getDeviceLanguageCode();
    }

    /**
     * Forwards to Companion.cacheTranslations; requires an existing instance, because the overlay
     * writes into the map returned by getTranslationMap.
     */
    public static final void cacheTranslations(Realm realm) {
        Companion.cacheTranslations(realm);
    }

    /**
     * Fills translationMap with the hard-coded strings for the code returned by
     * EdafApplication.Companion.getLanguageCode. Entries are put into the existing map without
     * clearing it, so on a repeat call, keys from an earlier language or from cacheTranslations
     * survive unless the new block puts the same key. A code matching no case puts nothing, and
     * translate then returns each key unchanged. Being public, it can be run again after the
     * language code changes.
     */
    public final void loadTranslations() {
        String languageCode = EdafApplication.Companion.getLanguageCode();
        // The early return matters because switching on a null String throws NullPointerException;
        // with a null code the map keeps whatever it already holds, which is nothing right after
        // construction.
        if (languageCode == null) return;
        // The case labels cover each code the switch in getDeviceLanguageCode can return; a code
        // added there or in cacheTranslations needs its own block here, or its screens show raw
        // key names.
        switch (languageCode) {
            // Each value put here is a default: cacheTranslations later overwrites any key that
            // also appears as a key name in the Realm Translation table, since HashMap.put
            // replaces the earlier value for an equal key.
            case "ESP":
                translationMap.put("CalendarDate", "Date");
                translationMap.put("Apply", "Aplicar");
                translationMap.put("Cancel", "Cancel");
                translationMap.put("ChangeBranch", "Choose Branch");
                translationMap.put("ChangeLanguage", "Cambiar idioma");
                translationMap.put("ChangePassword", "Cambia la contraseña");
                translationMap.put("ChangePasswordInfo", "Your password needs to be changed. Please assign a new password.");
                translationMap.put("CheckingForUpdates", "Checking For Updates");
                translationMap.put("Close", "Descartar");
                translationMap.put("EmailAddress", "Email Address");
                translationMap.put("Error", "Error");
                translationMap.put("ForgotPassword", "Forgot Your Password?");
                translationMap.put("GeneralError", "An error occurred. Please try again later.");
                translationMap.put("GettingCampaigns", "Loading Campaigns");
                translationMap.put("GettingCategories", "Loading Categories");
                translationMap.put("GettingCustomers", "Loading Customers");
                translationMap.put("GettingInventory", "Obteniendo inventario");
                translationMap.put("GettingItemCrossReferences", "Loading Item Cross References");
                translationMap.put("GettingItemDepositReferences", "Obtención de depósitos de artículos");
                translationMap.put("GettingItems", "Loading Items");
                translationMap.put("GettingLastPrices", "Loading Last Prices");
                translationMap.put("GettingPrices", "Loading Prices");
                translationMap.put("GettingOpenInvoices", "Loading Open Invoices");
                translationMap.put("GettingPreOrderCampaigns", "Obtener campañas de pedidos anticipados");
                translationMap.put("GettingTranslations", "Loading Translations");
                translationMap.put("GettingUserLikedItems", "Obteniendo artículos que le gustan");
                translationMap.put("GettingBreakTypes", "Getting Break Types");
                translationMap.put("GettingUsersWithoutAccount", "Loading Users");
                translationMap.put("Location", "Location");
                translationMap.put("Login", "Login");
                // %s is a format placeholder. translate returns the template as stored, so the
                // caller has to fill it, for example with String.format(template, name); shown
                // without formatting, the literal %s appears on screen.
                translationMap.put("LoginToLocationWithYourAccount", "Inicie sesión en %s con su cuenta");
                translationMap.put("LoginToYourAccount", "Iniciar sesión en su cuenta");
                translationMap.put("Logout", "Logout");
                translationMap.put("NewPasswordsDoesNotMatch", "New passwords do not match");
                translationMap.put("NotConnectedToInternetError", "No network connection");
                translationMap.put("OK", "OK");
                translationMap.put("OrderSent", "Your order has been sent");
                translationMap.put("Password", "Password");
                translationMap.put("PasswordAgain", "Password (Again)");
                translationMap.put("PasswordCannotBeEmpty", "Password cannot be empty");
                translationMap.put("PasswordNew", "Password (New)");
                translationMap.put("PasswordOld", "Password (Current)");
                translationMap.put("PleaseChooseABranch", "Please select a branch");
                translationMap.put("PleaseEnterVerificationCode", "Ingrese el código de verificación");
                translationMap.put("RememberUserNameAndPass", "Remember Username and Password");
                translationMap.put("Resend", "Resend");
                // %d needs an integer argument when formatted: under ENG, formatting with 42 gives
                // "Search in 42 Customers", while passing a String makes String.format throw
                // IllegalFormatConversionException.
                translationMap.put("SearchInXCustomers", "Search in %d Customers");
                translationMap.put("SessionEndedPleaseLogin", "Your session has expired, please login again.");
                translationMap.put("Username", "Username");
                translationMap.put("UserNameCannotBeEmpty", "Username cannot be empty");
                translationMap.put("VerifyYourAccount", "Verifica tu cuenta");
                translationMap.put("Verify", "Verificar");
                translationMap.put("VerificationCode", "Código de verificación");
                translationMap.put("Welcome", "Bienvenido");
                translationMap.put("ResetPassword", "Reset Password");
                translationMap.put("ResetPasswordInfo", "Enter your username to reset the password");
                translationMap.put("SendResetCode", "Send Code");

                translationMap.put("PermissionRequired", "Permission Required");
                translationMap.put("PleaseGrantMediaPermission", "Please grant the 'Files and Media' permission for this application.");
                translationMap.put("PleaseGrantPhotosAndVideosPermission", "Please grant the 'Photos and Videos' permission for this application.");
                translationMap.put("PleaseGrantNearbyDevicesPermission", "Please grant the 'Nearby devices' permission for this application.");
                translationMap.put("OpenSystemSettings", "Open System Settings");
                // Each break stops fall-through; without it, the ENG block would run next and
                // overwrite every Spanish entry with its English value.
                break;
            // ENG is what getDeviceLanguageCode returns for a locale whose three-letter code is
            // "eng", and it selects the getEng column in cacheTranslations.
            case "ENG":
                translationMap.put("CalendarDate", "Date");
                translationMap.put("Apply", "Apply");
                translationMap.put("Cancel", "Cancel");
                translationMap.put("ChangeBranch", "Choose Branch");
                translationMap.put("ChangeLanguage", "Language settings");
                translationMap.put("ChangePassword", "Change Password");
                translationMap.put("ChangePasswordInfo", "Your password needs to be changed. Please assign a new password.");
                translationMap.put("CheckingForUpdates", "Checking For Updates");
                translationMap.put("Close", "Dismiss");
                translationMap.put("EmailAddress", "Email Address");
                translationMap.put("Error", "Error");
                translationMap.put("ForgotPassword", "Forgot Your Password?");
                translationMap.put("GeneralError", "An error occurred. Please try again later.");
                translationMap.put("GettingCampaigns", "Loading Campaigns");
                translationMap.put("GettingCategories", "Loading Categories");
                translationMap.put("GettingCustomers", "Loading Customers");
                translationMap.put("GettingInventory", "Loading Inventory");
                translationMap.put("GettingItemCrossReferences", "Loading Item Cross References");
                translationMap.put("GettingItemDepositReferences", "Loading Item Deposit References");
                translationMap.put("GettingItems", "Loading Items");
                translationMap.put("GettingLastPrices", "Loading Last Prices");
                translationMap.put("GettingPrices", "Loading Prices");
                translationMap.put("GettingOpenInvoices", "Loading Open Invoices");
                translationMap.put("GettingPreOrderCampaigns", "Loading Pre Order Campaigns");
                translationMap.put("GettingTranslations", "Loading Translations");
                translationMap.put("GettingUserLikedItems", "Loading Liked Items");
                translationMap.put("GettingBreakTypes", "Getting Break Types");
                translationMap.put("GettingUsersWithoutAccount", "Loading Users");
                translationMap.put("Location", "Location");
                translationMap.put("Login", "Login");
                translationMap.put("LoginToLocationWithYourAccount", "Login to %s with your account");
                translationMap.put("LoginToYourAccount", "Login to your account");
                translationMap.put("Logout", "Logout");
                translationMap.put("NewPasswordsDoesNotMatch", "New passwords do not match");
                translationMap.put("NotConnectedToInternetError", "No network connection");
                translationMap.put("OK", "OK");
                translationMap.put("OrderSent", "Your order has been sent");
                translationMap.put("Password", "Password");
                translationMap.put("PasswordAgain", "Password (Again)");
                translationMap.put("PasswordCannotBeEmpty", "Password cannot be empty");
                translationMap.put("PasswordNew", "Password (New)");
                translationMap.put("PasswordOld", "Password (Current)");
                translationMap.put("PleaseChooseABranch", "Please select a branch");
                translationMap.put("PleaseEnterVerificationCode", "Please enter your verification code.");
                translationMap.put("RememberUserNameAndPass", "Remember Username and Password");
                translationMap.put("Resend", "Resend");
                translationMap.put("SearchInXCustomers", "Search in %d Customers");
                translationMap.put("SessionEndedPleaseLogin", "Your session has expired, please login again.");
                translationMap.put("Username", "Username");
                translationMap.put("UserNameCannotBeEmpty", "Username cannot be empty");
                translationMap.put("VerifyYourAccount", "Verify Your Account");
                translationMap.put("Verify", "Verify");
                translationMap.put("VerificationCode", "Verification Code");
                translationMap.put("Welcome", "Welcome");
                translationMap.put("ResetPassword", "Reset Password");
                translationMap.put("ResetPasswordInfo", "Enter your username to reset the password");
                translationMap.put("SendResetCode", "Send Code");

                translationMap.put("PermissionRequired", "Permission Required");
                translationMap.put("PleaseGrantMediaPermission", "Please grant the 'Files and Media' permission for this application.");
                translationMap.put("PleaseGrantPhotosAndVideosPermission", "Please grant the 'Photos and Videos' permission for this application.");
                translationMap.put("PleaseGrantNearbyDevicesPermission", "Please grant the 'Nearby devices' permission for this application.");
                translationMap.put("OpenSystemSettings", "Open System Settings");
                break;
            // DEU is the code getDeviceLanguageCode maps "deu" to and selects the getDeu column in
            // cacheTranslations.
            case "DEU":
                translationMap.put("CalendarDate", "Datum");
                translationMap.put("Apply", "Anwenden");
                translationMap.put("Cancel", "Abbrechen");
                translationMap.put("ChangeBranch", "Niederlassung auswählen");
                translationMap.put("ChangeLanguage", "Spracheinstellungen");
                translationMap.put("ChangePassword", "Passwort ändern");
                translationMap.put("ChangePasswordInfo", "Ihr Passwort muss geändert werden. Bitte vergeben Sie ein neues Passwort.");
                translationMap.put("CheckingForUpdates", "Nach Updates suchen");
                translationMap.put("Close", "Schließen");
                translationMap.put("EmailAddress", "Email-Adresse");
                translationMap.put("Error", "Fehler");
                translationMap.put("ForgotPassword", "Passwort vergessen?");
                translationMap.put("GeneralError", "Ein Fehler ist \u00a0aufgetreten, bitte versuchen Sie es später noch einmal");
                translationMap.put("GettingCampaigns", "Angebote werden geladen");
                translationMap.put("GettingCategories", "Kategorien werden geladen");
                translationMap.put("GettingCustomers", "Kundendaten werden geladen");
                translationMap.put("GettingInventory", "Lagerbestand werden geladen");
                translationMap.put("GettingItemCrossReferences", "Strichcodes werden geladen");
                translationMap.put("GettingItemDepositReferences", "Einzahlungen werden geladen");
                translationMap.put("GettingItems", "Artikelinformationen werden geladen");
                translationMap.put("GettingLastPrices", "Letzte Preise werden geladen");
                translationMap.put("GettingPrices", "Preise werden geladen");
                translationMap.put("GettingOpenInvoices", "Offene Postendaten werden geladen");
                translationMap.put("GettingPreOrderCampaigns", "Vorbestellungsangebote werden geladen");
                translationMap.put("GettingTranslations", "Übersetzungen werden geladen");
                translationMap.put("GettingUserLikedItems", "Favorisierte Artikel werden geladen");
                translationMap.put("GettingBreakTypes", "Break-Typen geladen");
                translationMap.put("GettingUsersWithoutAccount", "Benutzer werden geladen");
                translationMap.put("Location", "Ort");
                translationMap.put("Login", "Anmelden");
                translationMap.put("LoginToLocationWithYourAccount", "Melden Sie sich mit Ihrem Konto bei %s an");
                translationMap.put("LoginToYourAccount", "Melden Sie sich mit Ihrem Konto an");
                translationMap.put("Logout", "Abmelden");
                translationMap.put("NewPasswordsDoesNotMatch", "Neue Passwörter müssen übereinstimmen");
                translationMap.put("NotConnectedToInternetError", "Keine Internetverbindung");
                translationMap.put("OK", "OK");
                translationMap.put("OrderSent", "Ihr Auftrag wurde erfolgreich gesendet");
                translationMap.put("Password", "Passwort");
                translationMap.put("PasswordAgain", "Passwort (Wiederholen)");
                translationMap.put("PasswordCannotBeEmpty", "Bitte geben Sie Ihr Passwort ein");
                translationMap.put("PasswordNew", "Passwort (Neu)");
                translationMap.put("PasswordOld", "Passwort (Aktuell)");
                translationMap.put("PleaseChooseABranch", "Eine Niederlassung auswählen");
                translationMap.put("PleaseEnterVerificationCode", "Bitte geben Sie den Bestätigungscode ein");
                translationMap.put("RememberUserNameAndPass", "Benutzername und Passwort speichern");
                translationMap.put("Resend", "Erneut senden");
                translationMap.put("SearchInXCustomers", "Suche in %d Kunden");
                translationMap.put("SessionEndedPleaseLogin", "Ihre Sitzung ist abgelaufen, bitte melden Sie sich erneut an.");
                translationMap.put("Username", "Benutzername");
                translationMap.put("UserNameCannotBeEmpty", "Bitte geben Sie Ihren Benutzernamen ein");
                translationMap.put("VerifyYourAccount", "Verifizieren Sie Ihr Konto");
                translationMap.put("Verify", "bestätigen");
                translationMap.put("VerificationCode", "Bestätigungscode");
                translationMap.put("Welcome", "Willkommen");
                translationMap.put("ResetPassword", "Passwort zurücksetzen");
                translationMap.put("ResetPasswordInfo", "Geben Sie Ihren Benutzernamen ein, um das Passwort zurückzusetzen");
                translationMap.put("SendResetCode", "Rücksetzcode anfordern");
                translationMap.put("PermissionRequired", "Berechtigung erforderlich");
                translationMap.put("PleaseGrantMediaPermission", "Bitte erteilen Sie die Berechtigung 'Dateien und Medien' für diese Anwendung.");
                translationMap.put("PleaseGrantPhotosAndVideosPermission", "Bitte erteilen Sie die Berechtigung 'Fotos und Videos' für diese Anwendung.");
                translationMap.put("PleaseGrantNearbyDevicesPermission", "Bitte erteilen Sie die Berechtigung 'Geräte in der Nähe' für diese Anwendung.");
                translationMap.put("OpenSystemSettings", "Einstellungen öffnen");
                break;
            // The Italian block uses the one-letter code I, matching the "ita" mapping in
            // getDeviceLanguageCode and the getI column read in cacheTranslations.
            case "I":
                translationMap.put("CalendarDate", "Data");
                translationMap.put("Apply", "Salva");
                translationMap.put("Cancel", "Cancella");
                translationMap.put("ChangeBranch", "Cambia ramo");
                translationMap.put("ChangeLanguage", "Cambia lingua");
                translationMap.put("ChangePassword", "impostare la password");
                translationMap.put("ChangePasswordInfo", "You password needs to be changed. Please enter your new password to two fields below.");
                translationMap.put("CheckingForUpdates", "Verifica aggiornamenti.");
                translationMap.put("Close", "Chiudi");
                translationMap.put("EmailAddress", "Indirizzo email");
                translationMap.put("Error", "Errore");
                translationMap.put("ForgotPassword", "Password dimenticata?");
                translationMap.put("GeneralError", "Si è verificato un errore, riprova più tardi");
                translationMap.put("GettingCampaigns", "Ottenere campagne");
                translationMap.put("GettingCategories", "Categorie di caricamento.");
                translationMap.put("GettingCustomers", "I clienti di carico");
                translationMap.put("GettingInventory", "Getting Inventory");
                translationMap.put("GettingItemCrossReferences", "Ottenere informazioni sul prodotto");
                translationMap.put("GettingItemDepositReferences", "Ottenere depositi di oggetti");
                translationMap.put("GettingItems", "Ottenere i prodotti");
                translationMap.put("GettingLastPrices", "Getting Last Prices");
                translationMap.put("GettingOpenInvoices", "Ottenere fatture aperte");
                translationMap.put("GettingPreOrderCampaigns", "Ottenere campagne di preordine");
                translationMap.put("GettingTranslations", "Caricamento di traduzioni.");
                translationMap.put("GettingUserLikedItems", "Caricamento degli articoli preferiti");
                translationMap.put("GettingBreakTypes", "Getting Break Types");
                translationMap.put("GettingUsersWithoutAccount", "Ottenere utenti'");
                translationMap.put("Location", "Posizione");
                translationMap.put("Login", "Login");
                translationMap.put("LoginToLocationWithYourAccount", "Accedi a %s con il tuo account");
                translationMap.put("LoginToYourAccount", "Accedi al tuo account");
                translationMap.put("Logout", "Esci");
                translationMap.put("NewPasswordsDoesNotMatch", "La nuova password non corrisponde");
                translationMap.put("NotConnectedToInternetError", "Nessuna connessione ad internet");
                translationMap.put("OK", "OK");
                translationMap.put("OrderSent", "Il tuo ordine è stato inviato");
                translationMap.put("Password", "Password");
                translationMap.put("PasswordAgain", "Conferma nuova password");
                translationMap.put("PasswordCannotBeEmpty", "Password obbligatoria");
                translationMap.put("PasswordNew", "Nuova password");
                translationMap.put("PasswordOld", "Password corrente");
                translationMap.put("PleaseChooseABranch", "Seleziona una filiale");
                translationMap.put("PleaseEnterVerificationCode", "Inserisci il codice di verifica");
                translationMap.put("RememberUserNameAndPass", "Ricorda nome utente e password");
                translationMap.put("Resend", "inviare di nuovo");
                translationMap.put("SearchInXCustomers", "Cerca in %d clienti");
                translationMap.put("SessionEndedPleaseLogin", "La tua sessione è scaduta, ti preghiamo di accedere nuovamente.");
                translationMap.put("Username", "Nome utente");
                translationMap.put("UserNameCannotBeEmpty", "Nome utente obbligatorio");
                translationMap.put("VerifyYourAccount", "Verifica il tuo account");
                translationMap.put("Verify", "Verificare");
                translationMap.put("VerificationCode", "Codice di verifica");
                translationMap.put("Welcome", "benvenuta");
                translationMap.put("ResetPassword", "Reset Password");
                translationMap.put("ResetPasswordInfo", "Enter your username to reset your password");
                translationMap.put("SendResetCode", "Send Code");
                translationMap.put("PermissionRequired", "Permission required");
                translationMap.put("PleaseGrantMediaPermission", "Please grant the 'Files and Media' permission for this application.");
                translationMap.put("PleaseGrantPhotosAndVideosPermission", "Please grant the 'Photos and Videos' permission for this application.");
                translationMap.put("PleaseGrantNearbyDevicesPermission", "Please grant the 'Nearby devices' permission for this application.");
                translationMap.put("OpenSystemSettings", "Open System Settings");
                break;
            // NL matches the "nld" mapping in getDeviceLanguageCode and the getNl column in
            // cacheTranslations.
            case "NL":
                translationMap.put("CalendarDate", "Calendar");
                translationMap.put("Apply", "Toepassen");
                translationMap.put("Cancel", "Annuleren");
                translationMap.put("ChangeBranch", "Tak wijzigen");
                translationMap.put("ChangeLanguage", "Taal veranderen");
                translationMap.put("ChangePassword", "Het wachtwoord wijzigen");
                translationMap.put("ChangePasswordInfo", "Je wachtwoord moet veranderd worden. Voer uw nieuwe wachtwoord in de twee onderstaande velden in.");
                translationMap.put("CheckingForUpdates", "Controleren op updates");
                translationMap.put("Close", "Weigeren");
                translationMap.put("EmailAddress", "E-mailadres");
                translationMap.put("Error", "Fout");
                translationMap.put("ForgotPassword", "Wachtwoord vergeten?");
                translationMap.put("GeneralError", "Er is een fout opgetreden. Probeer het later nog eens.");
                translationMap.put("GettingCampaigns", "Campagnes krijgen");
                translationMap.put("GettingCategories", "Categorieën laden");
                translationMap.put("GettingCustomers", "Klanten laden");
                translationMap.put("GettingInventory", "De balans opmaken");
                translationMap.put("GettingItemCrossReferences", "Item kruisverwijzingen krijgen");
                translationMap.put("GettingItemDepositReferences", "Het verkrijgen van objectafzettingen");
                translationMap.put("GettingItems", "Artikelen krijgen");
                translationMap.put("GettingLastPrices", "Laatste prijzen krijgen");
                translationMap.put("GettingPrices", "prijzen krijgen");
                translationMap.put("GettingOpenInvoices", "Openstaande facturen krijgen");
                translationMap.put("GettingPreOrderCampaigns", "Krijg pre-order campagnes");
                translationMap.put("GettingTranslations", "Vertalingen laden");
                translationMap.put("GettingUserLikedItems", "Artikelen krijgen");
                translationMap.put("GettingBreakTypes", "Soorten pauzes krijgen");
                translationMap.put("GettingUsersWithoutAccount", "Gebruikers ophalen");
                translationMap.put("Location", "Locatie");
                translationMap.put("Login", "Inloggen");
                translationMap.put("LoginToLocationWithYourAccount", "Inloggen op %s met uw account");
                translationMap.put("LoginToYourAccount", "Inloggen op uw account");
                translationMap.put("Logout", "Ontkoppeling");
                translationMap.put("NewPasswordsDoesNotMatch", "Nieuwe wachtwoorden komen niet overeen");
                translationMap.put("NotConnectedToInternetError", "Niet verbonden met internet");
                translationMap.put("OK", "Goed");
                translationMap.put("OrderSent", "Uw bestelling is verzonden");
                translationMap.put("Password", "Wachtwoord");
                translationMap.put("PasswordAgain", "Wachtwoord (nog)");
                translationMap.put("PasswordCannotBeEmpty", "Wachtwoord kan niet leeg zijn");
                translationMap.put("PasswordNew", "Wachtwoord (nieuw)");
                translationMap.put("PasswordOld", "Wachtwoord (huidig)");
                translationMap.put("PleaseEnterVerificationCode", "Voer de verificatiecode in");
                translationMap.put("PleaseChooseABranch", "Selecteer een vestiging");
                translationMap.put("RememberUserNameAndPass", "Gebruikersnaam en wachtwoord onthouden");
                translationMap.put("Resend", "Terugsturen");
                translationMap.put("SearchInXCustomers", "Zoeken in %d klanten");
                translationMap.put("SessionEndedPleaseLogin", "Uw sessie is verlopen, log opnieuw in.");
                translationMap.put("Username", "Gebruikersnaam");
                translationMap.put("UserNameCannotBeEmpty", "Gebruikersnaam kan niet leeg zijn");
                translationMap.put("VerifyYourAccount", "Controleer uw rekening");
                translationMap.put("Verify", "Controleer");
                translationMap.put("VerificationCode", "De verificatiecode");
                translationMap.put("Welcome", "Welkom");
                translationMap.put("ResetPassword", "Wachtwoord opnieuw instellen");
                translationMap.put("ResetPasswordInfo", "Voer uw gebruikersnaam in om uw wachtwoord opnieuw in te stellen");
                translationMap.put("SendResetCode", "Code verzenden");
                translationMap.put("PermissionRequired", "Toestemming vereist");
                translationMap.put("PleaseGrantMediaPermission", "Geef de toestemming 'Bestanden en Media' voor deze toepassing.");
                // Inside a double-quoted Java literal, \' is the same as a plain apostrophe, so
                // the stored text holds no backslash; the same holds for the French literals
                // below.
                translationMap.put("PleaseGrantPhotosAndVideosPermission", "Geef de 'Foto\'s en video\'s' toestemming voor deze toepassing.");
                translationMap.put("PleaseGrantNearbyDevicesPermission", "Geef de toestemming 'Apparaten in de buurt' voor deze toepassing.");
                translationMap.put("OpenSystemSettings", "Open Systeeminstellingen");
                break;
            // FRA matches the "fra" mapping in getDeviceLanguageCode and the getFra column in
            // cacheTranslations.
            case "FRA":
                translationMap.put("CalendarDate", "Date");
                translationMap.put("Apply", "Appliquer");
                translationMap.put("Cancel", "Annuler");
                translationMap.put("ChangeBranch", "Changer de succursale");
                translationMap.put("ChangeLanguage", "Changer de langue");
                translationMap.put("ChangePassword", "Changer le mot de passe");
                translationMap.put("ChangePasswordInfo", "Votre mot de passe doit être changé. Veuillez saisir votre nouveau mot de passe dans les deux champs ci-dessous.");
                translationMap.put("CheckingForUpdates", "Vérification des mises à jour");
                translationMap.put("Close", "Rejeter");
                translationMap.put("EmailAddress", "Adresse eMail");
                translationMap.put("Error", "Erreur");
                translationMap.put("ForgotPassword", "Mot de passe oublié ?");
                translationMap.put("GeneralError", "An Error Occurred Please Try Again Later");
                translationMap.put("GettingCampaigns", "Getting Campaigns");
                translationMap.put("GettingCategories", "Catégories de chargement");
                translationMap.put("GettingCustomers", "Customers loading");
                translationMap.put("GettingInventory", "Getting Inventory");
                translationMap.put("GettingItemCrossReferences", "Getting item Cross References");
                translationMap.put("GettingItemDepositReferences", "Obtenir des dépôts d objets");
                translationMap.put("GettingItems", "Getting items");
                translationMap.put("GettingLastPrices", "Getting Last Prices");
                translationMap.put("GettingOpenInvoices", "Getting open Invoices");
                translationMap.put("GettingPreOrderCampaigns", "Obtenir des campagnes de précommande");
                translationMap.put("GettingTranslations", "Chargement des traductions");
                translationMap.put("GettingUserLikedItems", "Obtenir des articles aimés");
                translationMap.put("GettingBreakTypes", "Getting Break Types");
                translationMap.put("GettingUsersWithoutAccount", "Obtenir des utilisateurs.");
                translationMap.put("Location", "Location");
                translationMap.put("Login", "Login");
                translationMap.put("LoginToLocationWithYourAccount", "Connectez-vous à %s avec votre compte");
                translationMap.put("LoginToYourAccount", "Connectez-vous à votre compte");
                translationMap.put("Logout", "Déconnexion");
                translationMap.put("NewPasswordsDoesNotMatch", "New passwords does not match");
                translationMap.put("NotConnectedToInternetError", "Not Connected to internet");
                translationMap.put("OK", "Bien");
                translationMap.put("OrderSent", "Your order has been sent");
                translationMap.put("Password", "Mot de passe");
                translationMap.put("PasswordAgain", "Mot de passe (Encore)");
                translationMap.put("PasswordCannotBeEmpty", "Password cannot be empty");
                translationMap.put("PasswordNew", "Mot de passe (Nouveau)");
                translationMap.put("PasswordOld", "Mot de passe (Courant)");
                translationMap.put("PleaseChooseABranch", "Veuillez sélectionner une succursale");
                translationMap.put("PleaseEnterVerificationCode", "Veuillez saisir le code de vérification");
                translationMap.put("RememberUserNameAndPass", "Mémoriser le nom d\'utilisateur et le mot de passe");
                translationMap.put("Resend", "renvoyer");
                translationMap.put("SearchInXCustomers", "Rechercher dans %d clients");
                translationMap.put("SessionEndedPleaseLogin", "Votre session a expiré, connectez-vous à nouveau.");
                translationMap.put("Username", "Nom d\'utilisateur");
                translationMap.put("UserNameCannotBeEmpty", "Username cannot be empty");
                translationMap.put("VerifyYourAccount", "Vérifiez votre compte");
                translationMap.put("Verify", "Vérifier");
                translationMap.put("VerificationCode", "Le code de vérification");
                translationMap.put("Welcome", "Bienvenue");
                translationMap.put("ResetPassword", "Réinitialisation du mot de passe");
                translationMap.put("ResetPasswordInfo", "Veuillez introduire votre nom d’utilisateur pour réinitialiser votre mot de passe");
                translationMap.put("SendResetCode", "Envoyer le code");
                translationMap.put("PermissionRequired", "Permission required");
                translationMap.put("PleaseGrantMediaPermission", "Please grant the 'Files and Media' permission for this application.");
                translationMap.put("PleaseGrantPhotosAndVideosPermission", "Please grant the 'Photos and Videos' permission for this application.");
                translationMap.put("PleaseGrantNearbyDevicesPermission", "Please grant the 'Nearby devices' permission for this application.");
                translationMap.put("OpenSystemSettings", "Open System Settings");
                break;
            // TR matches the "tur" mapping and the getTr column. Like the other non-English
            // blocks, these literals hold non-ASCII letters, so the source must be compiled with
            // the encoding it is saved in, or the stored text is garbled.
            case "TR":
                translationMap.put("CalendarDate", "Tarih");
                translationMap.put("Apply", "Uygula");
                translationMap.put("Cancel", "Vazgeç");
                translationMap.put("ChangeBranch", "Şube Değiştir");
                translationMap.put("ChangeLanguage", "Dili Değiştir");
                translationMap.put("ChangePassword", "Şifre Değiştir");
                translationMap.put("ChangePasswordInfo", "Şifrenizin degiştirilmesi gerekiyor. Lütfen yeni şifrenizi aşağıdaki iki alana girin.");
                translationMap.put("CheckingForUpdates", "Güncellemeler kontrol ediliyor.");
                translationMap.put("Close", "Kapat");
                translationMap.put("EmailAddress", "E-posta adresi");
                translationMap.put("Error", "Hata");
                translationMap.put("ForgotPassword", "Şifremi unuttum?");
                translationMap.put("GeneralError", "Bir hata oluştu lütfen daha sonra tekrar deneyiniz");
                translationMap.put("GettingCampaigns", "Kampanya bilgileri alınıyor");
                translationMap.put("GettingCategories", "Kategori bilgileri alınıyor");
                translationMap.put("GettingCustomers", "Müşteri bilgileri alınıyor");
                translationMap.put("GettingInventory", "Stok bilgileri alınıyor");
                translationMap.put("GettingItemCrossReferences", "Barkod bilgileri alınıyor");
                translationMap.put("GettingItemDepositReferences", "Depozito bilgileri alınıyor");
                translationMap.put("GettingItems", "Ürün bilgileri alınıyor");
                translationMap.put("GettingLastPrices", "Son fiyat bilgileri alınıyor");
                translationMap.put("GettingPrices", "Fiyat bilgileri alınıyor");
                translationMap.put("GettingOpenInvoices", "Açık hesap bilgileri alınıyor");
                translationMap.put("GettingPreOrderCampaigns", "Ön sipariş kampanya bilgileri alınıyor");
                translationMap.put("GettingTranslations", "Çeviri bilgileri alınıyor");
                translationMap.put("GettingUserLikedItems", "Beğenilen ürün bilgileri alınıyor");
                translationMap.put("GettingBreakTypes", "Mola bilgileri alınıyor");
                translationMap.put("GettingUsersWithoutAccount", "Kullanıcı bilgileri alınıyor");
                translationMap.put("Location", "Lokasyon");
                translationMap.put("Login", "Giriş");
                translationMap.put("LoginToLocationWithYourAccount", "Hesabınızla %s şubesinde oturum açın");
                translationMap.put("LoginToYourAccount", "Hesabınıza giriş yapın");
                translationMap.put("Logout", "Çıkış");
                translationMap.put("NewPasswordsDoesNotMatch", "Yeni şifreler birbiriyle eşleşmiyor.");
                translationMap.put("NotConnectedToInternetError", "İnternet bağlantısı yok");
                translationMap.put("OK", "Tamam");
                translationMap.put("OrderSent", "Şiparişiniz gönderildi");
                translationMap.put("Password", "Şifre");
                translationMap.put("PasswordAgain", "Şifre (Tekrar)");
                translationMap.put("PasswordCannotBeEmpty", "Şifre boş olamaz");
                translationMap.put("PasswordNew", "Şifre (Yeni)");
                translationMap.put("PasswordOld", "Şifre (Şu anki)");
                translationMap.put("PleaseEnterVerificationCode", "Lütfen doğrulama kodunu giriniz");
                translationMap.put("PleaseChooseABranch", "Bir şube seçiniz");
                translationMap.put("RememberUserNameAndPass", "Kullanıcı adı ve şifremi hatırla");
                translationMap.put("Resend", "Tekrar Gönder");
                // Formatting this template with 5 gives "5 Müşteri içerisinde arayın"; the
                // template decides where the number goes, so callers must format it rather than
                // append the number to the translated text.
                translationMap.put("SearchInXCustomers", "%d Müşteri içerisinde arayın");
                translationMap.put("SessionEndedPleaseLogin", "Oturumunuz sona ermistir, lütfen tekrar giriş yapınız.");
                translationMap.put("Username", "Kullanıcı adı");
                translationMap.put("UserNameCannotBeEmpty", "Kullanıcı adı boş olamaz");
                translationMap.put("VerifyYourAccount", "Hesabınızı Doğrulayın");
                translationMap.put("Verify", "Doğrula");
                translationMap.put("VerificationCode", "Doğrulama Kodu");
                translationMap.put("Welcome", "Hoşgeldiniz");
                translationMap.put("ResetPassword", "Şifre Sıfırla");
                translationMap.put("ResetPasswordInfo", "Şifrenizi sıfırlamak için kullanıcı adınızı giriniz");
                translationMap.put("SendResetCode", "Kodu Gönder");
                translationMap.put("PermissionRequired", "İzin gerekli");
                translationMap.put("PleaseGrantMediaPermission", "Uygulama için lütfen 'Dosyalar ve Medya' izinlerini açın.");
                translationMap.put("PleaseGrantPhotosAndVideosPermission", "Uygulama için lütfen 'Fotoğraflar ve videolar' izinlerini açın.");
                translationMap.put("PleaseGrantNearbyDevicesPermission", "Uygulama için lütfen 'Yakındaki cihazlar' izinlerini açın.");
                translationMap.put("OpenSystemSettings", "Sistem ayarlarını aç");
                break;
        }
    }

    /**
     * Holds the code behind the outer static methods. It has no fields of its own and reads and
     * writes only the outer class's static instance and translationMap, so every caller shares the
     * same state.
     */
    public static final class Companion {
        private Companion() {}

        // Singleton instance
        public final TranslationManager getOrCreateInstance() {
            // Double-checked locking: the unlocked check skips the lock once an instance exists,
            // and the second check inside the class lock stops two threads that both saw null from
            // each constructing one, which would replace translationMap twice.
            if (getInstance() == null) {
                synchronized (TranslationManager.class) {
                    if (getInstance() == null) {
                        // Construction allocates translationMap and loads the built-in strings for
                        // the language code current at this moment; if EdafApplication still
                        // reports a null code, the map starts empty and translate returns keys
                        // until more entries are put.
                        setInstance(new TranslationManager());
                    }
                }
            }
            // The field is read again rather than keeping a local reference to the new object, so
            // the result is whatever is current; requireNonNull throws only if setInstance(null)
            // ran between creation and this read.
            TranslationManager current = getInstance();
            Objects.requireNonNull(current);
            return current;
        }

        /**
         * Lookup with fallback: a null key gives an empty string, a key with no non-null entry
         * returns the key itself, and otherwise the stored text comes back. Under DEU,
         * translate("Cancel") gives "Abbrechen" and translate("Foo") gives "Foo". Throws
         * NullPointerException if no instance has been created, because translationMap is still
         * null.
         */
        public final String translate(String key) {
            if (key == null) return "";
            // get is tested first, so a missing key and a key stored with a null value both fall
            // back to the key; once get has returned non-null, containsKey is true and the cast
            // returns the stored String.
            return translationMap.get(key) == null ?
                    key : translationMap.containsKey(key) ? (String) translationMap.get(key) : "";
        }

        /**
         * Uses the button's tag, not its current text, as the key, so the tag must be set before
         * this is called; with tag "Login" under TR the button reads "Giriş". A null tag makes
         * toString throw NullPointerException.
         */
        public final void translateButton(Button button) {
            // Fails at once with the message "button" rather than with a bare NullPointerException
            // from getTag.
            Objects.requireNonNull(button, "button");
            button.setText(TranslationManager.Companion.translate(button.getTag().toString()));
        }

        /**
         * Takes the key from the view's getTitle value and writes the translation to the view
         * returned by getTvTitle. getTitle must not return null, since toString is called on it,
         * and a title with no map entry is shown as it stands.
         */
        public final void translateTitle(EdfSingleLineLayout view) {
            Objects.requireNonNull(view, "view");
            String titleTag = view.getTitle().toString();
            view.getTvTitle().setText(TranslationManager.Companion.translate(titleTag));
        }

        /**
         * Maps the default locale's three-letter ISO 639-2 language code to the codes used by
         * loadTranslations and cacheTranslations; for a device set to Dutch, getISO3Language
         * returns "nld" and this returns "NL". The locale is read on each call, not cached. Any
         * other language falls back to the code of the first entry from
         * Utils.Companion.getLanguagesArray, which must hold at least one entry with a non-null
         * code, or get(0) or requireNonNull throws.
         */
        public final String getDeviceLanguageCode() {
            String language = Locale.getDefault().getISO3Language();
            if (language != null) {
                switch (language) {
                    case "tur":
                        return "TR";
                    case "deu":
                        return "DEU";
                    case "ita":
                        return "I";
                    case "nld":
                        return "NL";
                    case "fra":
                        return "FRA";
                    case "eng":
                        return "ENG";
                    // "spa" maps to ESP, the code of the first block in loadTranslations.
                    case "spa":
                        return "ESP";
                }
            }
            // Fallback for every language not matched above, so a device in an unlisted language
            // still gets a code from the configured language list instead of null.
            String code = Utils.Companion.getLanguagesArray().get(0).getCode();
            Objects.requireNonNull(code);
            return code;
        }

        /**
         * Overlays the rows of the Realm Translation table onto translationMap, keyed by each
         * row's key name, with the value taken from the column for the current language code.
         * Existing entries with the same key, including built-in ones, are replaced; keys absent
         * from the table keep their values. Needs an existing instance, since getTranslationMap
         * returns null before that, and must run on the thread that owns realm, as Realm objects
         * are confined to their thread.
         */
        public final void cacheTranslations(Realm realm) {
            // A null realm is ignored and the map is left unchanged.
            if (realm == null) return;

            // The query has no filter, so every Translation row is visited and becomes one map
            // entry.
            RealmResults translations = realm.where(Translation.class).findAll();

            // Get the current language
            String language = EdafApplication.Companion.getLanguageCode();

            // Iterate over the translations
            Iterator it = translations.iterator();

            // Rows are put in result order; if two rows share a key name, the later one wins,
            // because put replaces the earlier value.
            while (it.hasNext()) {
                Translation translation = (Translation) it.next();

                String value;
                // The column is chosen per row with the same codes as loadTranslations; a code
                // with no case here, or a null code, stores the key name itself, so translate
                // returns the key text for every key in the table.
                if (language != null) {
                    switch (language) {
                        case "TR" -> value = translation.getTr();
                        case "DEU" -> value = translation.getDeu();
                        case "NL" -> value = translation.getNl();
                        case "I" -> value = translation.getI();
                        case "FRA" -> value = translation.getFra();
                        case "ENG" -> value = translation.getEng();
                        default -> value = translation.getKeyName();
                    }
                } else {
                    value = translation.getKeyName();
                }

                // Add the value to the translation map
                Map map = TranslationManager.getTranslationMap();
                // A row whose key name or chosen column is null stops the loop with
                // NullPointerException; rows already processed stay in the map, so the overlay can
                // end up partial.
                String keyName = translation.getKeyName();
                Objects.requireNonNull(keyName);
                Objects.requireNonNull(value);
                // put replaces any built-in value for the same key, so text from the Realm table
                // takes precedence over the hard-coded tables until the next construction replaces
                // the map.
                map.put(keyName, value);
            }
        }
    }
    /**
     * Exposes the live map, not a copy: writes through it change what translate returns at once.
     * It returns null before the first instance is constructed, which is why cacheTranslations
     * needs an instance.
     */
    public static final Map getTranslationMap() {
        return translationMap;
    }
}
