/*
 * Stand-in for Google Play's zip file library (not served by any registry): read-only entries of
 * a zip file, handing on to java.util.zip.
 */
package com.google.android.vending.expansion.zipfile;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {
    private final ZipFile mZipFile;
    private final String mZipFileName;

    public ZipResourceFile(String zipFileName) throws IOException {
        mZipFile = new ZipFile(zipFileName);
        mZipFileName = zipFileName;
    }

    public ZipEntryRO[] getAllEntries() {
        return Collections.list(mZipFile.entries()).stream()
                .map(entry -> new ZipEntryRO(mZipFileName, entry)).toArray(ZipEntryRO[]::new);
    }

    public InputStream getInputStream(String assetPath) throws IOException {
        // A path with no entry gives a NullPointerException here, where the library's class
        // returns null.
        return mZipFile.getInputStream(mZipFile.getEntry(assetPath));
    }

    public static final class ZipEntryRO {
        public final String mFileName;
        public final long mCompressedLength;
        public final long mUncompressedLength;
        public final long mCRC32; // -1 where unknown
        private final String mZipFileName;

        ZipEntryRO(String zipFileName, ZipEntry entry) {
            mZipFileName = zipFileName;
            mFileName = entry.getName();
            mCompressedLength = entry.getCompressedSize();
            mUncompressedLength = entry.getSize();
            mCRC32 = entry.getCrc();
        }

        public String getZipFileName() {
            return mZipFileName;
        }
    }
}
