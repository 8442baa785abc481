// Stands in for the native LevelDB binding's com.litl.leveldb.Iterator, over an org.iq80.leveldb
// iterator.
package com.litl.leveldb;

import org.iq80.leveldb.DBIterator;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

/**
 * Holds the wrapped iterator's current entry in mCurrent, fetched by next; null past the end.
 */
public class Iterator {
    private final DBIterator mIterator;
    private Map.Entry<byte[], byte[]> mCurrent;

    Iterator(DBIterator iterator) {
        mIterator = iterator;
    }

    public void seekToFirst() {
        mIterator.seekToFirst();
        next();
    }

    public boolean isValid() {
        return mCurrent != null;
    }

    public void next() {
        mCurrent = mIterator.hasNext() ? mIterator.next() : null;
    }

    public byte[] getKey() {
        return mCurrent.getKey();
    }

    public byte[] getValue() {
        return mCurrent.getValue();
    }

    public void close() {
        try {
            mIterator.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
