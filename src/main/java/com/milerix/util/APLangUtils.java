/*
 * Gives each SDK label in French or English. getString reads the language of the context's
 * configuration locale, or of the default locale when the context is null. It picks the French
 * text only for language "fr".
 */
package com.milerix.util;

import android.content.Context;

import java.util.Locale;

/**
 * The few labels the SDK shows itself, in French on a French device and in English elsewhere.
 */
public class APLangUtils {

    public enum TextKey {
        CLOSE("Fermer", "Close"), OPEN_LINK("Ouvrir le lien", "Open link"), YES("Oui", "Yes"), NO("Non", "No"),
        RATE_APP("Vous aimez cette application ? Donnez-lui une note.", "Do you like this app? Please rate it.");

        private final String french;
        private final String english;

        TextKey(String french, String english) {
            this.french = french;
            this.english = english;
        }
    }

    private static final APLangUtils INSTANCE = new APLangUtils();

    public static APLangUtils getInstance() {
        return INSTANCE;
    }

    public String getString(Context context, TextKey key) {
        Locale locale = context != null ? context.getResources().getConfiguration().locale : Locale.getDefault();
        // Any other language, such as "de", gets English; "fr" covers every French region, fr_CA
        // included.
        return "fr".equals(locale.getLanguage()) ? key.french : key.english;
    }
}
