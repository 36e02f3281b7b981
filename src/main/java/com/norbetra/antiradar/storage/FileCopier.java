/*
 * Copies single files and whole folder trees with plain java.io streams, and measures trees in
 * bytes. copyTree walks depth-first, making each target folder before its children and handing
 * each file to copy; sizeOf walks the same way summing file lengths, and getAssetsSize applies it
 * to the engine's writable folder. No state is shared between calls.
 */
package com.norbetra.antiradar.storage;

import com.norbetra.antiradar.NavigationEngine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers for moving downloaded assets between storages.
 */
public final class FileCopier {

    private FileCopier() {
    }

    /**
     * Copies one file, replacing the target; the target's folder is created when missing.
     */
    public static void copy(File from, File to) throws IOException {
        File parent = to.getParentFile();
        // mkdirs returning false is an error only while the folder is still missing, so an
        // existing parent passes.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Can't create " + parent);
        }
        // FileOutputStream truncates an existing target, and try-with-resources closes both
        // streams even when a read or write throws.
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[64 * 1024];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
        }
    }

    /**
     * Copies a folder with everything below it.
     */
    static void copyTree(File from, File to) throws IOException {
        if (from.isDirectory()) {
            // listFiles gives null for an unreadable folder; the target folder is still made but
            // stays empty.
            File[] children = from.listFiles();
            if (!to.isDirectory() && !to.mkdirs()) {
                throw new IOException("Can't create " + to);
            }
            if (children != null) {
                for (File child : children) {
                    copyTree(child, new File(to, child.getName()));
                }
            }
        } else {
            copy(from, to);
        }
    }

    static long sizeOf(File file) {
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += sizeOf(child);
            }
        }
        return size;
    }

    /**
     * Bytes taken by the downloaded assets in the current writable folder.
     */
    public static long getAssetsSize() {
        String folder = NavigationEngine.nativeGetWritableFolder();
        // No writable folder yet counts as 0 bytes instead of measuring a null path.
        return folder == null ? 0 : sizeOf(new File(folder));
    }
}
