// Stands in for the Qiniu upload SDK (com.qiniu.android.storage.UploadManager) and its storage
// server, in-process: no host is called. put, off the main thread, rejects a token that the
// LeanCloud stand-in did not mint (401), copies the file into the store directory storeDir (the
// stored file's URL is its file: URI), reports progress, stops when the
// cancellation signal says so (cancelled), and then does what the app's backend does on a finished
// upload: saves an FxMovie row from the "x:" params and answers {"key": key, "movie": {"objectId": id}}. Callbacks run on the main
// thread.
package com.qiniu.android.storage;

import android.os.Handler;
import android.os.Looper;

import com.avos.avoscloud.AVBackend;
import com.qiniu.android.http.ResponseInfo;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class UploadManager {
    private static final File storeDir = new File(System.getProperty("java.io.tmpdir"), "qiniu-store");

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * The app passes no key: the file is stored under a new unique key.
     */
    public void put(String filePath, String key, String token, UpCompletionHandler completionHandler,
                    UploadOptions options) {
        final String storeKey = UUID.randomUUID().toString();
        new Thread(() -> {
            ResponseInfo info;
            JSONObject response = null;
            if (AVBackend.getUploadTokenParams(token) == null) {
                info = new ResponseInfo(401);
            } else {
                try {
                    final File stored = new File(storeDir, storeKey);
                    if (store(new File(filePath), stored, storeKey, options)) {
                        response = new JSONObject().put("key", storeKey)
                                .put("movie", new JSONObject().put("objectId", createMovie(stored, options.params)));
                        info = new ResponseInfo(200);
                    } else {
                        stored.delete();
                        info = new ResponseInfo(ResponseInfo.CANCELLED);
                    }
                } catch (Exception e) {
                    info = new ResponseInfo(500);
                }
            }
            final ResponseInfo result = info;
            final JSONObject body = response;
            mHandler.post(() -> completionHandler.complete(storeKey, result, body));
        }).start();
    }

    /**
     * Returns false when the upload was cancelled before the whole file was stored.
     */
    private boolean store(File source, File stored, String storeKey, UploadOptions options) throws Exception {
        storeDir.mkdirs();
        final long total = source.length();
        long done = 0;
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(stored)) {
            final byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                if (options.cancellationSignal.isCancelled()) {
                    return false;
                }
                out.write(buffer, 0, n);
                done += n;
                final double percent = (double) done / total;
                mHandler.post(() -> options.progressHandler.progress(storeKey, percent));
            }
        }
        return true;
    }

    private static String createMovie(File stored, Map<String, String> params) throws Exception {
        final Map<String, Object> movie = new HashMap<>();
        movie.put("uploader", AVBackend.pointer("_User", params.get("x:uploaderID")));
        movie.put("fxName", params.get("x:fxName"));
        movie.put("title", params.get("x:title"));
        movie.put("vframeOffset", Float.parseFloat(params.get("x:vframeOffset")));
        movie.put("cola", Boolean.parseBoolean(params.get("x:cola")));
        movie.put("movieURL", stored.toURI().toString());
        movie.put("markAsDelete", false);
        // Newer uploads weigh more, so they come first in the galleries' descending order.
        movie.put("weight", (int) (System.currentTimeMillis() / 1000));
        return AVBackend.insert("FxMovie", movie);
    }
}
