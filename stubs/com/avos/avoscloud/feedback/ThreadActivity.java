// Stands in for the LeanCloud SDK's feedback conversation screen: a text field and a send button;
// the text becomes a UserFeedback row on the in-process backend (AVBackend).
package com.avos.avoscloud.feedback;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.avos.avoscloud.AVBackend;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;

import java.util.HashMap;
import java.util.Map;

public class ThreadActivity extends Activity {

    private EditText text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        text = new EditText(this);
        Button send = new Button(this);
        send.setText("发送");
        send.setOnClickListener(v -> send());
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(text);
        layout.addView(send);
        setContentView(layout);
    }

    /** Saves the text with the signed-in user, if any, and closes; empty text is refused. */
    private void send() {
        String content = text.getText().toString().trim();
        if (content.isEmpty()) {
            Toast.makeText(this, "请填写反馈内容", Toast.LENGTH_SHORT).show();
            return;
        }
        Map<String, Object> row = new HashMap<>();
        row.put("content", content);
        if (AVUser.getCurrentUser() != null) {
            row.put("user", AVUser.getCurrentUser());
        }
        try {
            AVBackend.insert("UserFeedback", row);
        } catch (AVException e) {
            throw new IllegalStateException(e);
        }
        finish();
    }
}
