package com.torbenex.attendance.data.download;

import com.torbenex.attendance.utils.EncryptionUtils;

import java.io.Closeable;
import java.io.IOException;

/**
 * Small helpers of the download package.
 */
public class NetHelper {

    /**
     * MD5 hex of the text, used as a short key for download records.
     */
    public static String getMessageDigest(String text) {
        return EncryptionUtils.getMD5(text);
    }

    /**
     * Closes each stream quietly; nulls are skipped.
     */
    public static void close(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
