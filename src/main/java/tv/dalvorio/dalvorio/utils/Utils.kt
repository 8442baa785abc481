/*
 * Uploads a file in two steps and provides helpers for running code on the main thread. First a
 * cloud function is called for an upload token, then the file at config.filePath is sent with the
 * storage SDK, and progress and completion are passed to config.callback. The main-thread helpers
 * run the work right away if the caller is already on the main looper, and otherwise post it to a
 * shared handler. Cancellation is checked by reading config.isCancelled.
 */
@file:JvmName("UtilsPackage")

package tv.dalvorio.dalvorio.utils

import android.os.Handler
import android.os.Looper
import com.avos.avoscloud.AVCloud
import com.avos.avoscloud.AVException
import com.avos.avoscloud.FunctionCallback
import com.qiniu.android.http.ResponseInfo
import com.qiniu.android.storage.UpCancellationSignal
import com.qiniu.android.storage.UpCompletionHandler
import com.qiniu.android.storage.UpProgressHandler
import com.qiniu.android.storage.UploadManager
import com.qiniu.android.storage.UploadOptions
import org.json.JSONObject

val IDENTIFIER_GET_UPLOAD_TOKEN = "getUploadToken"

/**
 * Created on first use and bound to the main looper, so code posted from any thread runs on the
 * main thread.
 */
val handler: Handler by lazy { Handler(Looper.getMainLooper()) }

fun onMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

fun runOnMainThread(runnable: () -> Unit) {
    if (onMainThread()) runnable() else handler.post(Runnable { runnable() })
}

fun runOnMainThread(runnable: Runnable) {
    if (onMainThread()) runnable.run() else handler.post(runnable)
}

/**
 * Throws synchronously before any network call if the config is invalid, so callers get no
 * callback in that case.
 */
fun upload(config: UploadConfig) {
    if (!config.isValid()) {
        throw IllegalArgumentException("invalid upload config")
    }
    // The token request also sends vframeOffset. If it fails or gives no token, no upload starts
    // and config.callback completes with a network failure.
    AVCloud.callFunctionInBackground(IDENTIFIER_GET_UPLOAD_TOKEN, object : HashMap<String, String>() {
        init {
            put("vframeOffset", config.vframeOffset.toString())
        }
    }, object : FunctionCallback<String>() {
        override fun done(token: String?, e: AVException?) {
            if (e != null) {
                e.printStackTrace()
            }
            if (e == null && token != null) {
                upload(token, config)
            } else {
                config.callback?.onComplete(null, ResponseInfo(ResponseInfo.NETWORK_BROKEN), null)
            }
        }
    })
}

fun upload(token: String?, config: UploadConfig) {
    // Shared by all progress calls of this one upload; if the SDK reports 0.5 and then 0.3, the
    // callback gets 0.5 both times.
    var progress = 0.0
    val opt1 = UploadOptions(object : HashMap<String, String?>() {
        init {
            put("x:fxName", config.fxName)
            put("x:vframeOffset", config.vframeOffset.toString())
            put("x:uploaderID", config.uploaderObjId)
            put("x:title", config.title)
            put("x:cola", config.cola.toString())
        }
    },
            null, true,
            object : UpProgressHandler {
                override fun progress(s: String?, v: Double) {
                    // Only ever report the highest progress seen so far
                    progress = Math.max(progress, v)
                    runOnMainThread {
                        config.callback?.onProgress(s, progress)
                    }
                }
            },
            object : UpCancellationSignal {
                // Polled by the SDK during the upload, so setting config.isCancelled to true while
                // it runs stops it.
                override fun isCancelled(): Boolean = config.isCancelled
            }
    )
    UploadManager().put(config.filePath, null, token,
            object : UpCompletionHandler {
                override fun complete(k: String?, rinfo: ResponseInfo?, response: JSONObject?) {
                    // Unlike progress, completion is passed on without going through
                    // runOnMainThread.
                    config.callback?.onComplete(k, rinfo, response)
                }
            }, opt1)
}
