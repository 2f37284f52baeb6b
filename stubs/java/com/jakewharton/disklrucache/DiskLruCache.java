// Stand-in for com.jakewharton.disklrucache.DiskLruCache (Jake Wharton's disk cache). The 2.0.2 release on
// Maven Central lacks Editor.getLastEditDate(), which the app calls, so this small file-backed replacement
// keeps exactly the members the app uses.
package com.jakewharton.disklrucache;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

/**
 * A cache of entries in one directory. Each entry has a key and a fixed number of values; value i of a key
 * is the file "<url-encoded key>.i". An editor writes into temporary files, and commit() puts them in
 * place, so a reader never sees a half-written value. When the files grow past the size limit, the ones
 * edited longest ago are deleted first. The app version is not recorded.
 */
public final class DiskLruCache {

    private static final String TEMP_SUFFIX = ".tmp";

    private static final FileFilter VALUE_FILES = new FileFilter() {
        @Override
        public boolean accept(File file) {
            return file.isFile() && !file.getName().endsWith(TEMP_SUFFIX);
        }
    };

    private final File directory;
    private final int valueCount;
    private final long maxSize;

    private DiskLruCache(File directory, int valueCount, long maxSize) {
        this.directory = directory;
        this.valueCount = valueCount;
        this.maxSize = maxSize;
    }

    /** Opens the cache in the directory (made if missing); temporary files of unfinished edits are dropped. */
    public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize) throws IOException {
        // appVersion is ignored, so raising it keeps old entries; the real cache clears itself
        // when the recorded version differs.
        if (maxSize <= 0 || valueCount <= 0) {
            throw new IllegalArgumentException("maxSize and valueCount must be positive");
        }
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create the cache directory " + directory);
        }
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().endsWith(TEMP_SUFFIX)) {
                    file.delete();
                }
            }
        }
        DiskLruCache cache = new DiskLruCache(directory, valueCount, maxSize);
        cache.trimToSize();
        return cache;
    }

    /** An editor for the entry, which need not exist yet. */
    public Editor edit(String key) throws IOException {
        // Always gives an editor, even while another is open for the key; the real cache returns
        // null then. Here both may commit, and the later rename wins.
        valueFile(key, 0);
        return new Editor(key);
    }

    /** The entry's values as they are now, or null when the entry does not exist (or lacks a value). */
    public synchronized Snapshot get(String key) throws IOException {
        // Reading does not refresh an entry here, since order comes only from file modification
        // times; the real cache counts each get as a use.
        InputStream[] ins = new InputStream[valueCount];
        try {
            for (int i = 0; i < valueCount; i++) {
                ins[i] = new FileInputStream(valueFile(key, i));
            }
        } catch (FileNotFoundException e) {
            for (InputStream in : ins) {
                if (in != null) {
                    in.close();
                }
            }
            return null;
        }
        return new Snapshot(ins);
    }

    /** Deletes the entry; true if it had a value. */
    public synchronized boolean remove(String key) throws IOException {
        boolean removed = false;
        for (int i = 0; i < valueCount; i++) {
            File file = valueFile(key, i);
            if (file.exists()) {
                if (!file.delete()) {
                    throw new IOException("Cannot delete " + file);
                }
                removed = true;
            }
        }
        return removed;
    }

    /** Values go straight to their files, so there is nothing to write; only the size limit is applied. */
    public void flush() throws IOException {
        trimToSize();
    }

    private File valueFile(String key, int index) throws IOException {
        if (key == null || key.length() == 0) {
            throw new IllegalArgumentException("A key must not be empty");
        }
        return new File(directory, URLEncoder.encode(key, "UTF-8") + "." + index);
    }

    private synchronized void trimToSize() {
        // Counts every non-.tmp file in the directory afresh, where the real cache keeps a running
        // total of its own entries.
        File[] files = directory.listFiles(VALUE_FILES);
        if (files == null) {
            return;
        }
        long size = 0;
        for (File file : files) {
            size += file.length();
        }
        if (size <= maxSize) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                long diff = a.lastModified() - b.lastModified();
                return diff < 0 ? -1 : (diff > 0 ? 1 : 0);
            }
        });
        // Deletes single value files oldest first, so an entry can lose some values and then read
        // as null; the real cache evicts whole entries.
        for (int i = 0; i < files.length && size > maxSize; i++) {
            long length = files[i].length();
            if (files[i].delete()) {
                size -= length;
            }
        }
    }

    /** Writes an entry's values; nothing is seen by readers until commit(). */
    public final class Editor {
        private final String key;
        private final File[] tempFiles = new File[valueCount];
        private boolean done;

        private Editor(String key) {
            this.key = key;
        }

        /** When the entry's value was last committed; the epoch (time 0) when it has none. */
        public Date getLastEditDate() {
            try {
                return new Date(valueFile(key, 0).lastModified());
            } catch (IOException e) {
                return new Date(0);
            }
        }

        /** A stream that replaces value {@code index} once committed. */
        public synchronized OutputStream newOutputStream(int index) throws IOException {
            if (done) {
                throw new IllegalStateException("The edit is already committed or aborted");
            }
            if (tempFiles[index] == null) {
                tempFiles[index] = File.createTempFile("edit", TEMP_SUFFIX, directory);
            }
            return new FileOutputStream(tempFiles[index]);
        }

        /** Puts the written values in place; an entry that is new must have all its values written. */
        public void commit() throws IOException {
            synchronized (DiskLruCache.this) {
                synchronized (this) {
                    if (done) {
                        throw new IllegalStateException("The edit is already committed or aborted");
                    }
                    for (int i = 0; i < valueCount; i++) {
                        if (tempFiles[i] == null && !valueFile(key, i).exists()) {
                            abort();
                            throw new IllegalStateException("The new entry " + key + " has no value " + i);
                        }
                    }
                    for (int i = 0; i < valueCount; i++) {
                        if (tempFiles[i] != null) {
                            File target = valueFile(key, i);
                            target.delete();
                            if (!tempFiles[i].renameTo(target)) {
                                throw new IOException("Cannot write " + target);
                            }
                        }
                    }
                    done = true;
                }
                // Trims on the committing thread under the cache lock; the real cache trims on a
                // background thread.
                trimToSize();
            }
        }

        /** Drops what was written; the entry stays as it was. */
        public synchronized void abort() throws IOException {
            for (File file : tempFiles) {
                if (file != null) {
                    file.delete();
                }
            }
            done = true;
        }
    }

    /** The values of an entry, read as they were when the snapshot was taken. */
    public final class Snapshot {
        private final InputStream[] ins;

        private Snapshot(InputStream[] ins) {
            this.ins = ins;
        }

        public InputStream getInputStream(int index) {
            return ins[index];
        }

        /** Closes the values' streams. */
        public void close() throws IOException {
            for (InputStream in : ins) {
                in.close();
            }
        }
    }
}
