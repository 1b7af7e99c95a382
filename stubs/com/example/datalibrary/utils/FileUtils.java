/*
 * Stand-in for com.example.datalibrary.utils.FileUtils of the face SDK's data module.
 */
package com.example.datalibrary.utils;

public class FileUtils {

    /**
     * The file name without its extension: "u1.jpg" gives "u1"; a name without a dot is returned as is.
     */
    public static String getFileNameNoEx(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }
}
