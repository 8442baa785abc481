/*
 * Declares a nested listener interface that receives upload progress per key and the final Qiniu
 * response.
 */
package tv.dalvorio.dalvorio.utils

import com.qiniu.android.http.ResponseInfo
import org.json.JSONObject

class UploadUtils {
    interface UploadCallback {
        fun onProgress(key: String?, progress: Double)

        fun onComplete(key: String?, responseInfo: ResponseInfo?, response: JSONObject?)
    }
}
