/*
 * Downloads URLs to local files through a shared static queue that never runs more than two
 * downloads at once. newInstance registers a loader under a tag built from its URL and path and
 * queues it. start launches a waiting loader, and each finished task launches the next while the
 * started flag stays true. LoadTask runs doDownload, which streams the response to disk and posts
 * start and progress messages to a main-looper Handler that replays them to the callbacks; finish
 * or fail is sent from onPostExecute. sLock guards the queue, the running task set, the started
 * flag and each loader's stop code.
 */
package tv.dalvorio.dalvorio.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 文件下载器
 */

public class FileLoader
{
    /**
     * Upper bound on downloads in flight; tryExecNewTask starts a task only while sTaskSet holds
     * fewer than this.
     */
    private static final int MAX_CONCURRENT_COUNT = 2;
    /**
     * What codes for LoaderHandler messages; handleMessage ignores any other code.
     */
    private static final int MSG_PUBLISH_START = 0;
    private static final int MSG_PUBLISH_PROGRESS = 3;

    /**
     * Failure codes passed to onFail: 2266 after any exception in doDownload, 2267 when
     * onPreFinish returns false, 2268 after cancel. stop(int) may pass any other value, but it
     * must be non-negative to halt the read loop.
     */
    public static final int FAIL_EXCEPTION = 2266;
    public static final int FAIL_PREFINISH_EXCEPTION = 2267;
    public static final int FAIL_USER_CANCEL = 2268;

    /**
     * Live loaders keyed by createTag. An entry stays from newInstance until the download
     * succeeds, or fails with retry off. The map is capped at 1000 entries, past which the library
     * evicts entries by itself.
     */
    private static final ConcurrentMap<String, FileLoader> sLoaderMap = new ConcurrentLinkedHashMap.Builder<String, FileLoader>().maximumWeightedCapacity(1000).build();
    /**
     * Loaders waiting for a free slot, served first in, first out; retried loaders rejoin at the
     * tail.
     */
    private static final Queue<FileLoader> sWaitingLoaders = new LinkedList<>();
    /**
     * Running tasks; their count against MAX_CONCURRENT_COUNT decides whether another may start.
     */
    private static final Set<LoadTask> sTaskSet = new HashSet<>();
    private static LoaderHandler sHandler;
    /**
     * True from start() until stop(), or until a finished task finds nothing left to launch.
     */
    private static boolean sStarted = false;
    private static final Object sLock = new Object();

    /**
     * Callbacks held only weakly, so they vanish once nothing else references them; the strong set
     * keeps its callbacks until removeCallback.
     */
    private final Set<LoaderCallback> mCallbackSetWeak = Collections.newSetFromMap(new WeakHashMap<LoaderCallback, Boolean>());
    private final Set<LoaderCallback> mCallbackSetStrong = new HashSet<>();
    protected String mUrl;
    protected String mFilePath;
    protected String mTag;
    /**
     * Stop code for this loader's download: -1 means keep reading, and any value >= 0 halts the
     * read loop and becomes the onFail code. onPostExecute resets it to -1.
     */
    private int mStopMessage = -1;
    private boolean mRetry = false;
    /**
     * Bytes written and Content-Length of the latest download, cached so callbacks added late get
     * the current state.
     */
    private int mLastFinished;
    private int mLastTotal;


    /**
     * Returns the registered loader for this URL and path, or null if none was created or it
     * already finished or failed without retry. Callers can attach to a running download this way
     * instead of queuing a duplicate.
     */
    public static FileLoader peekInstance(String url, String filePath) {
        String tag = createTag(url, filePath);
        return sLoaderMap.get(tag);
    }

    /**
     * getConstructor finds only public constructors, so a subclass used here needs a public
     * no-argument one; any reflection failure is rethrown unchecked. The loader is queued at once,
     * but nothing runs until start() or the end of another task. A second call with the same pair
     * replaces the map entry while both loaders stay queued.
     */
    public static <T extends FileLoader> T newInstance(Class<T> clazz, String url, String filePath) {
        String tag = createTag(url, filePath);
        T loader;
        try {
            Constructor<T> c = clazz.getConstructor();
            c.setAccessible(true);
            loader = c.newInstance();
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
        loader.mUrl = url;
        loader.mFilePath = filePath;
        loader.mTag = tag;
        sLoaderMap.put(tag, loader);
        sWaitingLoaders.offer(loader);
        return loader;
    }

    //尝试一直下载
    public void setRetry(boolean retry) {
        mRetry = retry;
    }

    /**
     * The callback is held weakly, so the caller must keep its own reference or it may be dropped
     * before any event arrives.
     */
    public void addCallbackWeak(final LoaderCallback cb) {
        mCallbackSetWeak.add(cb);
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                // Replays the current state to the new callback on the main looper. A total of 0,
                // or the -1 of an unknown length, is raised to 1 so a progress ratio never divides
                // by zero.
                mLastTotal = Math.max(1, mLastTotal);
                cb.onProgress(mLastFinished, mLastTotal);
            }
        });
    }

    public void addCallbackStrong(final LoaderCallback cb) {
        mCallbackSetStrong.add(cb);
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                mLastTotal = Math.max(1, mLastTotal);
                cb.onProgress(mLastFinished, mLastTotal);
            }
        });
    }

    public void removeCallback(LoaderCallback cb) {
        mCallbackSetWeak.remove(cb);
        mCallbackSetStrong.remove(cb);
    }

    /**
     * Gives every running download this stop code and clears the started flag, so no waiting
     * loader launches as those tasks end. Running loaders fail with this message, or requeue if
     * retry is on; waiting loaders stay queued for the next start().
     */
    public static void stop(int message)
    {
        synchronized (sLock) {
            sStarted = false;
            for (LoadTask task : sTaskSet) {
                task.loader.postStop(message);
            }
        }
    }

    public static boolean started()
    {
        return sStarted;
    }

    /**
     * Launches at most one waiting loader. Others start one at a time as running tasks finish, so
     * the second slot fills only if start() is called again while a download runs.
     */
    public static void start()
    {
        synchronized (sLock) {
            sStarted = true;
            tryExecNewTask();
        }
    }

    private static LoaderHandler getHandler()
    {
        // Lazily creates a single Handler on the main looper, so every callback dispatch runs on
        // the main thread.
        return sHandler == null ? sHandler = new LoaderHandler(Looper.getMainLooper()) : sHandler;
    }

    private void postStop(int message)
    {
        synchronized (sLock) {
            mStopMessage = message;
        }
    }

    /**
     * A running download stops after its current read. A loader still in the queue keeps the code:
     * when it starts, it opens the connection and output file, skips the read loop and fails at
     * once. With retry on, it requeues with the code cleared instead of failing.
     */
    public void cancel()
    {
        postStop(FAIL_USER_CANCEL);
    }

    /**
     * Polls one waiting loader and starts its task if a slot is free. Returns false when the queue
     * is empty or both slots are busy, and onPostExecute takes that as the signal to clear
     * sStarted.
     */
    private static boolean tryExecNewTask()
    {
        synchronized (sLock) {
            int remainLoader = sWaitingLoaders.size();
            if (remainLoader != 0) {
                int remainTask = MAX_CONCURRENT_COUNT - sTaskSet.size();
                if (remainTask > 0) {
                    FileLoader loader = sWaitingLoaders.poll();
                    LoadTask task = new LoadTask(loader);
                    sTaskSet.add(task);
                    task.go();
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * The same URL with a different file path gives a separate tag, and so a separate loader.
     */
    private static String createTag(String url, String filePath)
    {
        return String.format("url:%s|file:%s", url, filePath);
    }

    /**
     * Returns true only if the whole body was written and onPreFinish accepted the file; on false,
     * mStopMessage holds the reason.
     */
    private boolean doDownload()
    {
        boolean succeeded = true;
        URLConnection conexion = null;
        InputStream input = null;
        OutputStream output = null;
        try {
            URL url=new URL(mUrl);
            conexion = url.openConnection();
            conexion.setReadTimeout(10000 /* milliseconds */);
            conexion.setConnectTimeout(10000 /* milliseconds */);
            conexion.connect();
            // getContentLength gives -1 when the server sends no length; dispatchProgress raises
            // that to 1.
            mLastTotal = conexion.getContentLength();

            input = new BufferedInputStream(conexion.getInputStream(),8192);

            // Creates the parent directory of the target. With no '/' in the path, lastIndexOf
            // returns -1, substring throws, and the download fails with FAIL_EXCEPTION.
            File file = new File(mFilePath.substring(0, mFilePath.lastIndexOf('/')));
            file.mkdirs();
            output = new FileOutputStream(mFilePath);
        /*
         * Read bytes to the buffer until there is nothing more to read(-1).
         */
            byte[] data = new byte[1024];
            long total = 0;
            mLastFinished = 0;
            int count;
            // The stop code is checked before every read, so stop or cancel takes effect within
            // one 1024-byte chunk; each chunk posts one progress message to the main looper.
            while(mStopMessage < 0 && (count=input.read(data)) != -1) {
                total += count;
                mLastFinished = (int) total;
                getHandler().handleProgress(this);
                output.write(data, 0, count);

            }
            output.flush();
            output.close();
            input.close();

            // A stop that arrived mid-stream leaves a partial file and counts as a failure.
            if (mStopMessage >= 0) {
                succeeded = false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            succeeded = false;
            mStopMessage = FAIL_EXCEPTION;
        } finally {
            // On the normal path the streams are already closed and a second close does nothing;
            // on the exception path these are the only closes.
            closeQuietly(output);
            closeQuietly(input);
            if (conexion instanceof HttpURLConnection) {
                ((HttpURLConnection) conexion).disconnect();
            }
        }

        // onPreFinish runs only after a complete, unstopped download and outside the try, so an
        // exception it throws is not caught here.
        if (succeeded) {
            succeeded = onPreFinish(mFilePath);
            if (!succeeded)
                mStopMessage = FAIL_PREFINISH_EXCEPTION;
        }
        return succeeded;
    }

    /**
     * Closes c if it is non-null, printing rather than rethrowing any failure.
     */
    protected static void closeQuietly(Closeable c)
    {
        if (c == null) return;
        try {
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 子类覆写这个方法，以完成文件检验，文件加密等操作......
     * @return 文件处理成功则返回true, 否则返回false
     */
    protected boolean onPreFinish(String filePath)
    {
        return true;
    }

    /**
     * Weak callbacks hear each event before strong ones, and a callback in both sets hears it
     * twice. The sets are iterated directly, so a callback must not add or remove callbacks from
     * inside these calls.
     */
    private void dispatchStart()
    {
        for (LoaderCallback cb : mCallbackSetWeak) {
            cb.onStart();
        }
        for (LoaderCallback cb : mCallbackSetStrong) {
            cb.onStart();
        }
    }

    private void dispatchProgress()
    {
        mLastTotal = Math.max(1, mLastTotal);
        for (LoaderCallback cb : mCallbackSetWeak) {
            cb.onProgress(mLastFinished, mLastTotal);
        }
        for (LoaderCallback cb : mCallbackSetStrong) {
            cb.onProgress(mLastFinished, mLastTotal);
        }
    }

    private void dispatchFinished()
    {
        for (LoaderCallback cb : mCallbackSetWeak) {
            cb.onFinish();
        }
        for (LoaderCallback cb : mCallbackSetStrong) {
            cb.onFinish();
        }
    }

    private void dispatchFail(int message)
    {
        for (LoaderCallback cb : mCallbackSetWeak) {
            cb.onFail(message);
        }
        for (LoaderCallback cb : mCallbackSetStrong) {
            cb.onFail(message);
        }
    }

    /**
     * Runs one loader's download and settles the outcome; the tag is copied at construction so the
     * map entry can be removed by key.
     */
    private static class LoadTask extends RefTask<FileLoader, Void, Boolean>
    {
        private final FileLoader loader;
        private final String tag;
        private LoadTask(FileLoader loader)
        {
            super(loader);
            this.loader = loader;
            this.tag = loader.mTag;
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            // Posts the start message before downloading, so onStart reaches callbacks ahead of
            // any progress.
            getHandler().handleStart(loader);
            return loader.doDownload();
        }

        @Override
        protected void onPostExecute(Boolean aBoolean)
        {
            // Holds sLock so the queue, the task set and the flag change together with stop() and
            // start().
            synchronized (sLock) {
                int stopMessage = loader.mStopMessage;
                // reset to "not stopped" so a retried loader can download again
                loader.mStopMessage = -1;
                // Success drops the map entry and reports finish. A failure with retry on requeues
                // without any onFail; otherwise it drops the entry and reports the saved stop
                // code.
                if (aBoolean) {
                    sLoaderMap.remove(tag);
                    loader.dispatchFinished();
                }
                else {
                    if (loader.mRetry) {
                        sWaitingLoaders.offer(loader);
                    }
                    else {
                        sLoaderMap.remove(tag);
                        loader.dispatchFail(stopMessage);
                    }
                }
                // Removing this task frees its slot before tryExecNewTask checks. If nothing can
                // start, sStarted clears and another start() is needed.
                sTaskSet.remove(this);
                if (sStarted && !tryExecNewTask())
                    sStarted = false;
            }
        }
    }


    /**
     * Bound to the main looper; msg.obj carries the loader whose callbacks are notified.
     */
    private static class LoaderHandler extends Handler
    {
        private LoaderHandler(Looper looper)
        {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg)
        {
            FileLoader loader = (FileLoader) msg.obj;
            switch (msg.what) {
                case MSG_PUBLISH_START: {
                    loader.dispatchStart();
                    break;
                }
                case MSG_PUBLISH_PROGRESS: {
                    loader.dispatchProgress();
                    break;
                }
            }
        }

        private void handleStart(FileLoader loader)
        {
            obtainMessage(MSG_PUBLISH_START, loader).sendToTarget();
        }

        private void handleProgress(FileLoader loader)
        {
            obtainMessage(MSG_PUBLISH_PROGRESS, loader).sendToTarget();
        }
    }


    /**
     * Per attempt: onStart, then onProgress with bytes written and a total of at least 1, then
     * onFinish or onFail with a FAIL code or the stop() message. A failure that is retried
     * produces no onFail.
     */
    public static interface LoaderCallback
    {
        void onStart();
        void onProgress(int finished, int total);
        void onFinish();
        void onFail(int error);
    }

    /**
     * No-op implementation, so callers override only the events they need.
     */
    public static class SimpleLoaderCallback implements LoaderCallback
    {
        @Override
        public void onStart()
        {

        }

        @Override
        public void onProgress(int finished, int total)
        {

        }

        @Override
        public void onFinish()
        {

        }

        @Override
        public void onFail(int error)
        {

        }
    }
}
