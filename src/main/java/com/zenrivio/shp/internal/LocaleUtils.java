/*
 * Static helpers that build a locale tag from the default locale and turn a whole input stream
 * into text.
 */
package com.zenrivio.shp.internal;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class LocaleUtils {

    public static String getLocaleTag() {
        // Locale.toString uses underscores, so "en_US" becomes "en-US".
        return Locale.getDefault().toString().replace("_", "-");
    }

    public static String readStream(InputStream stream) throws UnsupportedEncodingException {
        InputStreamReader inputStream = new InputStreamReader(stream, "UTF-8");
        BufferedReader bReader = new BufferedReader(inputStream);
        StringBuilder sBuilder = new StringBuilder();
        try {
            String line;
            // readLine strips "\n" or "\r\n", and each line gets "\n" back, so non-empty results
            // always end with a newline.
            while ((line = bReader.readLine()) != null) {
                sBuilder.append(line).append("\n");
            }
        } catch (Exception exception) {
            Logger.logWarning("exception " + exception.getMessage());
        } finally {
            try {
                // Closed whether or not reading finishes without an exception.
                stream.close();
            } catch (Exception exception) {
                Logger.logWarning("exception " + exception.getMessage());
            }
        }
        return sBuilder.toString();
    }
}
