/*
 * Carries the parameters of one video upload, checks them before use, and marks itself cancelled
 * when a dialog it listens to is cancelled.
 */
package tv.dalvorio.dalvorio.utils

import android.content.DialogInterface
import android.text.TextUtils
import java.io.File

/**
 * 上传 video 需要的参数
 */
open class UploadConfig(
        var filePath: String? = null, // 路径
        var uploaderObjId: String? = null, //用户 id
        var vframeOffset: Float = 0f, //封面对应的时间点
        var fxName: String? = null, // fxName
        var title: String? = null, // 标题
        var callback: UploadUtils.UploadCallback? = null,
        var cola: Boolean = false, //是否为可乐提交
        var isCancelled : Boolean = false
) : DialogInterface.OnCancelListener {


    /**
     * 判断数据是否正常
     */
    fun isValid(): Boolean {
        // filePath is null-checked first so File is never built from null; empty strings fail, and
        // an offset of 0 passes.
        return filePath != null && File(filePath).exists() && !TextUtils.isEmpty(uploaderObjId) &&
                !TextUtils.isEmpty(fxName) && !TextUtils.isEmpty(title) && vframeOffset >= 0
    }

    override fun onCancel(dialog: DialogInterface?) {
        // Nothing in this class clears the flag again.
        isCancelled = true
    }
}
