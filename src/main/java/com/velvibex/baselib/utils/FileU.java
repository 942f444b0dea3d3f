/*
 * Reads local files in 8 KB chunks, either digesting them to a Base64 MD5 or loading them whole as
 * UTF-8 text; both throw IOException on a missing or unreadable file.
 */
package com.velvibex.baselib.utils;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileU {

    private FileU() {
    }

    /**
     * Base64 of the file's MD5 digest: the form of a Content-MD5 header.
     */
    public static String calculateBase64Md5(String path) throws IOException {
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Wrapped so callers handle one checked exception type.
            throw new IOException(e);
        }
        try (InputStream in = new FileInputStream(path)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                md5.update(buffer, 0, n);
            }
        }
        // The 16-byte digest becomes 24 Base64 characters ending in "=="; NO_WRAP keeps a trailing
        // newline out of a header value.
        return Base64.encodeToString(md5.digest(), Base64.NO_WRAP);
    }

    /**
     * The whole file read as UTF-8 text.
     */
    public static String getString(String dirPath, String fileName) throws IOException {
        // The whole file is held in memory, so its size is bounded by the heap.
        try (InputStream in = new FileInputStream(new File(dirPath, fileName))) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
