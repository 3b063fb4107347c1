/*
 * A small working stand-in for the APK Expansion Zip Library's ZipResourceFile,
 * written from the calls in tools/AssetHelper (not the library's code): entries of
 * one or more zip files, later files overriding earlier ones.
 */
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {

    private static class Entry {
        File file;
        int method;
        long headerOffset;
        long size;
    }

    private final HashMap<String, Entry> entries = new HashMap<>();

    // reads the central directory (java.util.zip does not tell where an entry's data lies)
    void addFile(File file) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        try {
            int tail = (int) Math.min(raf.length(), 22 + 65535);
            ByteBuffer b = read(raf, raf.length() - tail, tail);
            int end = tail - 22;
            while (end >= 0 && b.getInt(end) != 0x06054b50) {
                end--;
            }
            if (end < 0) {
                throw new IOException("Not a zip file: " + file);
            }
            int count = b.getShort(end + 10) & 0xffff;
            b = read(raf, b.getInt(end + 16) & 0xffffffffL, b.getInt(end + 12));
            for (int i = 0, p = 0; i < count; i++) {
                Entry e = new Entry();
                e.file = file;
                e.method = b.getShort(p + 10);
                e.size = b.getInt(p + 20) & 0xffffffffL;
                e.headerOffset = b.getInt(p + 42) & 0xffffffffL;
                int nameLength = b.getShort(p + 28) & 0xffff;
                entries.put(new String(b.array(), p + 46, nameLength, StandardCharsets.UTF_8), e);
                p += 46 + nameLength + (b.getShort(p + 30) & 0xffff) + (b.getShort(p + 32) & 0xffff);
            }
        } finally {
            raf.close();
        }
    }

    private static ByteBuffer read(RandomAccessFile raf, long offset, int length) throws IOException {
        byte[] data = new byte[length];
        raf.seek(offset);
        raf.readFully(data);
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    public InputStream getInputStream(String path) throws IOException {
        Entry e = entries.get(path);
        if (e == null) {
            return null;
        }
        ZipFile zip = new ZipFile(e.file);
        try {
            ZipEntry entry = zip.getEntry(path);
            // The stub reads the whole entry into memory and returns a byte-array stream. The
            // library instead returns a stream over the zip file's own data.
            byte[] data = new byte[(int) entry.getSize()];
            new DataInputStream(zip.getInputStream(entry)).readFully(data);
            return new ByteArrayInputStream(data);
        } finally {
            zip.close();
        }
    }

    // only entries stored without compression can be given as a part of the file
    public AssetFileDescriptor getAssetFileDescriptor(String path) {
        Entry e = entries.get(path);
        if (e == null || e.method != ZipEntry.STORED) {
            return null;
        }
        try {
            RandomAccessFile raf = new RandomAccessFile(e.file, "r");
            ByteBuffer header = read(raf, e.headerOffset, 30);
            raf.close();
            long offset = e.headerOffset + 30 + (header.getShort(26) & 0xffff) + (header.getShort(28) & 0xffff);
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(e.file, ParcelFileDescriptor.MODE_READ_ONLY);
            return new AssetFileDescriptor(pfd, offset, e.size);
        } catch (IOException ex) {
            Log.w(Constants.TAG, "cannot open " + path, ex);
            return null;
        }
    }
}
