/*
 * File-name and path helpers, plus thin wrappers over Apache Commons IO for copying and writing
 * streams. toFileName and toDisplayName go in opposite directions: one turns free text into a file
 * name, the other turns a path back into readable words. toDisplayName relies on getBaseName and
 * StringUtils.capitalizeWords.
 */
package org.lansaza.lib.utils;

import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /**
     * Example: "My-File (2)" with "txt" becomes My_File_2.txt; letters include non-ASCII ones.
     * Empty text returns an empty string without the extension.
     */
    public static String toFileName(String text, String extension) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '_' || c == '-' || c == ' ') {
                builder.append('_');
            } else if ( Character.isLetter(c) || Character.isDigit(c)) {
                builder.append(c);
            }
        }
        builder.append('.').append(extension);
        return builder.toString();
    }

    public static void copyFile(File src, File dst) throws IOException {
        // Null arguments fail as IOException rather than reaching Commons IO.
        if (src == null) {
            throw new IOException("Source is null");
        }
        if (dst == null) {
            throw new IOException("Destination is null");
        }
        org.apache.commons.io.FileUtils.copyFile(src, dst);
    }

    public static long copyToStream(File source, OutputStream destinationStream) throws IOException {
        return org.apache.commons.io.FileUtils.copyFile(source, destinationStream);
    }

    public static long copyToStream(InputStream source, OutputStream destinationStream) throws IOException {
        // Closes the input when done but leaves the output stream open for the caller.
        try (InputStream in = source) {
            return org.apache.commons.io.IOUtils.copyLarge(in, destinationStream);
        }
    }

    public static void writeStreamToFile(InputStream inputStream, File target)
            throws IOException {
        org.apache.commons.io.FileUtils.copyInputStreamToFile(inputStream, target);
    }

    public static void deleteRecursively(File file) {
        if (file == null || !file.exists()) {
            return;
        }

        // Children are deleted first because File.delete fails on a non-empty directory; delete
        // results are not checked.
        if (file.isDirectory()) {
            File[] subFiles = file.listFiles();
            for (File subFile : subFiles) {
                deleteRecursively(subFile);
            }
        }
        file.delete();
    }

    public static @androidx.annotation.Nullable String toDisplayName(@androidx.annotation.Nullable String path) {
        String baseName = getBaseName(path);
        if (TextUtils.isEmpty(baseName)) {
            return "";
        }
        // lastChar starts as '\0', so the first character never triggers a camel-case break.
        // Example: /x/myFile_name.txt gives base myFile_name, then "my File name", then "My File
        // Name".
        char lastChar = '\0';
        StringBuilder builder = new StringBuilder();
        builder.append(baseName.charAt(0));
        for (int i = 1; i < baseName.length(); i++) {
            char c = baseName.charAt(i);

            if (c == '_' || c == '-') {
                c = ' ';
            }
            if (lastChar != '\0') {
                boolean isNowUpperCase = Character.isUpperCase(c);
                boolean wasLowerCase = Character.isLowerCase(lastChar);
                if (wasLowerCase && isNowUpperCase) {
                    builder.append(" ");
                }
            }
            builder.append(c);
            lastChar = c;
        }
        return StringUtils.capitalizeWords(builder.toString());
    }

    public static @androidx.annotation.NonNull String getBaseName(@androidx.annotation.Nullable String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }

        File file = new File(path);
        String baseName = file.getName();
        // Cuts at the last dot only: b.tar.gz gives b.tar, and .hidden gives an empty string.
        if (baseName.lastIndexOf('.') >= 0) {
            baseName = baseName.substring(0, baseName.lastIndexOf('.'));
        }
        return baseName;
    }

}
