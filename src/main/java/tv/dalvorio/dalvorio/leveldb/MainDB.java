/*
 * Wraps the leveldb DB so callers work with strings, encoding keys and values as UTF-8, and keeps
 * the store at <files dir>/.dalvorioDB/lc.dat. getInstance builds a wrapper, open must run before
 * any read or write, and close drops the DB reference so the wrapper cannot be reused. Encoding
 * failures are handled differently per call: put throws, get returns null and delete only logs.
 */
package tv.dalvorio.dalvorio.leveldb;

import com.litl.leveldb.DB;
import com.litl.leveldb.Iterator;
import com.litl.leveldb.WriteBatch;

import java.io.File;
import java.io.UnsupportedEncodingException;

import tv.dalvorio.dalvorio.application.BaseApplication;
import tv.dalvorio.dalvorio.utils.FileUtils;

/**
 * Dalvorio Main Database, basically a Wrapper of DB class of leveldb
 */
public class MainDB {
    private static final String TAG = "MainDB";
    private static final String DEFAULT_CHARSET = "UTF-8";
    private static final String DEFAULT_PATH = new StringBuilder().append(File.separator)
            .append(".dalvorioDB").append(File.separator).append("lc.dat").toString();
    private final boolean isNewFile;
    private DB mDB;
    private String mPath;
    /**
     * Because it is static, open and close are serialized across every wrapper. Reads and writes
     * do not take this lock.
     */
    private static final Object sLock = new Object();

    private MainDB(File f) {
        // Recorded before the store is opened, so it tells whether the file existed when this
        // wrapper was built.
        if (!f.exists()) {
            isNewFile = true;
        } else {
            isNewFile = false;
        }
        mDB = new DB(f);
    }

    /**
     * Builds a new wrapper on each call rather than sharing one. The path is <files
     * dir>/.dalvorioDB/lc.dat.
     */
    public static MainDB getInstance() {
        String filePath = new StringBuilder()
                .append(BaseApplication.getInstance().getFilesDir().getPath())
                .append(DEFAULT_PATH).toString();
        File f = new File(filePath);
        // The parent is everything up to the last '/', which is the .dalvorioDB directory. A plain
        // file in its place is removed so that mkdirs can create the directory.
        File parent = new File(filePath.substring(0, filePath.lastIndexOf('/') + 1));
        if (parent.exists() && !parent.isDirectory()) {
            FileUtils.deleteRecursive(parent);
        }

        if (!parent.exists()) {
            parent.mkdirs();
        }

        MainDB db = new MainDB(f);

        return db;
    }

    public boolean isNewFile() {
        return isNewFile;
    }

    public void open() {
        synchronized (sLock) {
            mDB.open();
        }
    }

    public void put(String key, String value) {
        try {
            byte[] k = key.getBytes(DEFAULT_CHARSET);
            byte[] v = value.getBytes(DEFAULT_CHARSET);
            this.mDB.put(k, v);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public String get(String key) {
        return get(null, key);
    }

    /**
     * Returns null when the key is absent or encoding fails. The one-argument form passes no
     * snapshot.
     */
    public String get(DB.Snapshot ss, String key) {
        try {
            byte[] k = key.getBytes(DEFAULT_CHARSET);
            byte[] v = this.mDB.get(ss, k);
            if (v != null) {
                return new String(v, DEFAULT_CHARSET);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void delete(String key) {
        try {
            byte[] k = key.getBytes(DEFAULT_CHARSET);
            this.mDB.delete(k);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public Iterator iterator() {
        return this.mDB.iterator();
    }

    public Iterator iterator(DB.Snapshot ss) {
        return this.mDB.iterator(ss);
    }

    public DB.Snapshot snapshot() {
        return this.mDB.getSnapshot();
    }

    public void write(WriteBatch wb) {
        this.mDB.write(wb);
    }

    public void close() {
        synchronized (sLock) {
            this.mDB.close();
            // Any later call on this wrapper fails on the null reference.
            this.mDB = null;
        }
    }

    public static String getCharset() {
        return DEFAULT_CHARSET;
    }
}
