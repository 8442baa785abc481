// Stands in for the Qiniu upload SDK's per-upload options (com.qiniu.android.storage): the "x:"
// params the server reads, and the progress and cancel hooks. The in-process server takes any
// mime type and stores the bytes as read, so mimeType and checkCrc change nothing.
package com.qiniu.android.storage;

import java.util.Map;

public class UploadOptions {
    final Map<String, String> params;
    final UpProgressHandler progressHandler;
    final UpCancellationSignal cancellationSignal;

    public UploadOptions(Map<String, String> params, String mimeType, boolean checkCrc,
                         UpProgressHandler progressHandler, UpCancellationSignal cancellationSignal) {
        this.params = params;
        this.progressHandler = progressHandler;
        this.cancellationSignal = cancellationSignal;
    }
}
