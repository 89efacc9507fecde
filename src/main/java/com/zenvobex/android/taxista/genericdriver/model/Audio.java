/*
 * Reads a whole audio file into memory and returns it as a single line of Base64, the form in
 * which voice content travels.
 */
package com.zenvobex.android.taxista.genericdriver.model;

import android.util.Base64;

import com.splunk.mint.Mint;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Audio file helpers.
 */
public class Audio {

    // The file's bytes as Base64 (NO_WRAP); "" when the file can't be read.
    public static String getAudioFileBytes(String path) {
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            Mint.logException(e);
            // Errors are logged to Mint; an empty file also gives "", so "" alone does not show
            // that the read failed.
            return "";
        }
    }
}
