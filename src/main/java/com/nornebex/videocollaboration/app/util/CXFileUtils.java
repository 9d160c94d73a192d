/*
 * Reads a whole file into a String using the platform default charset. If opening or reading
 * fails, it returns whatever text was read before the failure, or an empty string.
 */
package com.nornebex.videocollaboration.app.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class CXFileUtils {

    public static String GetFileAsString(File configFile) {
        InputStreamReader inputStreamReader = null;
        String content = "";
        int countCharsRead;

        try {

            char[] cbuf = new char[20000];
            FileInputStream fis = new FileInputStream(configFile);
            inputStreamReader = new InputStreamReader(fis);
            // Reads chunks of up to 20000 chars and appends each one until read returns -1; a
            // fresh buffer is allocated on each pass.
            while ((countCharsRead = inputStreamReader.read(cbuf, 0, cbuf.length)) > 0) {
                content += String.copyValueOf(cbuf, 0, countCharsRead);
                cbuf = new char[20000];
            }

        } catch (IOException e) {
        } finally {
            // The reader is still null when opening the file failed, so there is nothing to close.
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (IOException e) {
                }
            }
        }

        return content;

    }
}
