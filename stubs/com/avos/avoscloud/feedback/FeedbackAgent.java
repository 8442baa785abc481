// Stands in for the LeanCloud SDK's feedback screen: opening it is only recorded (AVBackend).
package com.avos.avoscloud.feedback;

import android.content.Context;

import com.avos.avoscloud.AVBackend;

public class FeedbackAgent {

    public FeedbackAgent(Context context) {
    }

    public void startDefaultThreadActivity() {
        AVBackend.openFeedbackThread();
    }
}
