// Stands in for the Qiniu upload SDK's cancel signal (com.qiniu.android.storage), polled while an
// upload runs.
package com.qiniu.android.storage;

public interface UpCancellationSignal {
    boolean isCancelled();
}
