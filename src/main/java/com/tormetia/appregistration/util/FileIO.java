/*
 * Reads and writes whole text files by name, as UTF-8, in the app's private files folder.
 */
package com.tormetia.appregistration.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes text files in the app's private files folder.
 */
public class FileIO {

    /**
     * Returns null when the file does not exist.
     */
    public static String readFromFile(Context context, String name) throws IOException {
        // The name must be a plain file name; a path separator makes this throw.
        File file = context.getFileStreamPath(name);
        if (!file.exists()) {
            return null;
        }
        FileInputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // The bytes are decoded only after all of them are gathered, so a character split
            // across two 4096-byte reads still decodes whole.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    public static void writeToFile(Context context, String data, String name) throws IOException {
        // Private mode replaces any earlier content instead of appending to it.
        FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
        try {
            out.write(data.getBytes(StandardCharsets.UTF_8));
        } finally {
            // Closing in finally releases the file even when the write fails.
            out.close();
        }
    }
}
