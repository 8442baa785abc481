// Stands in for the native LevelDB binding com.litl.leveldb: a store in a directory, handed on to
// the pure-Java org.iq80.leveldb.
package com.litl.leveldb;

import org.iq80.leveldb.Options;
import org.iq80.leveldb.ReadOptions;
import org.iq80.leveldb.impl.Iq80DBFactory;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

public class DB {
    private final File mPath;
    private org.iq80.leveldb.DB mDb;

    public DB(File path) {
        mPath = path;
    }

    /**
     * Creates the store directory when it is missing.
     */
    public void open() {
        try {
            mDb = Iq80DBFactory.factory.open(mPath, new Options().createIfMissing(true));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void close() {
        try {
            mDb.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void put(byte[] key, byte[] value) {
        mDb.put(key, value);
    }

    /**
     * A null snapshot reads the current state. Returns null for a missing key.
     */
    public byte[] get(Snapshot snapshot, byte[] key) {
        return snapshot == null ? mDb.get(key) : mDb.get(key, new ReadOptions().snapshot(snapshot.mSnapshot));
    }

    public void delete(byte[] key) {
        mDb.delete(key);
    }

    /**
     * The iterator sees the store as it was when it was made, so deleting while iterating is safe.
     */
    public Iterator iterator() {
        return new Iterator(mDb.iterator());
    }

    public Iterator iterator(Snapshot snapshot) {
        return new Iterator(mDb.iterator(new ReadOptions().snapshot(snapshot.mSnapshot)));
    }

    public Snapshot getSnapshot() {
        return new Snapshot(mDb.getSnapshot());
    }

    /**
     * WriteBatch has no member that adds to it, so a batch holds nothing to apply.
     */
    public void write(WriteBatch batch) {
    }

    public static class Snapshot {
        private final org.iq80.leveldb.Snapshot mSnapshot;

        private Snapshot(org.iq80.leveldb.Snapshot snapshot) {
            mSnapshot = snapshot;
        }
    }
}
