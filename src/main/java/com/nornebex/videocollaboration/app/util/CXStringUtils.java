package com.nornebex.videocollaboration.app.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.Map;

public class CXStringUtils {

    /**
     * Whitespace-only strings count as blank.
     */
    public static boolean isNullOrBlank(String value) {
        return value == null || value.trim().equals("");
    }

    /**
     * Each line is followed by "\n", so "a\r\nb" becomes "a\nb\n". The stream is closed
     * afterwards. Returns null when reading fails.
     */
    public static String convertStreamToString(InputStream is) {

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Returns a string based on the language or default to en if no language found
     */
    public static String getTranslatedString(final Map<String, String> map) {

        if(map == null) {
            return null;
        }

        // Looks up the default locale's language code, e.g. "fr". A missing or blank value falls
        // back to "en", which may itself be null.
        final String value = map.get(Locale.getDefault().getLanguage());
        return isNullOrBlank(value) ? map.get("en") : value;
    }
}
