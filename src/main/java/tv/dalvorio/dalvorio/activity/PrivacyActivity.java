/*
 * Shows the bundled privacy policy page in a WebView. A run of taps on the page sets
 * BaseAVObject.DEBUG_AVAILABLE to true, and a vertical scroll of more than 10 units resets the
 * run.
 */
package tv.dalvorio.dalvorio.activity;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import butterknife.Bind;
import butterknife.OnClick;

import tv.dalvorio.dalvorio.R;
import tv.dalvorio.dalvorio.avos.BaseAVObject;
import tv.dalvorio.dalvorio.utils.SimpleGestureListener;

@BaseActivity.NoTitle
public class PrivacyActivity extends BaseActivity
{

    @Bind(R.id.webView)
    WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);

        mWebView.loadUrl("file:///android_res/raw/dalvorio_privacy.html");

        // Tapping repeatedly without scrolling enables the debug mode
        mWebView.setOnTouchListener(new SimpleGestureListener(this)
        {
            private int count = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                super.onTouch(v, event);
                // Returning false leaves the touch event to the WebView, so the page still scrolls
                // and responds while taps are being counted.
                return false;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e)
            {
                // Because of the post-increment, taps one to six see 0 to 5 and do nothing, and
                // the seventh sees 6 and sets the flag, which then stays set.
                if (count++ > 5)
                    BaseAVObject.DEBUG_AVAILABLE = true;
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
            {
                if (Math.abs(distanceY) > 10)
                    count = 0;
                return false;
            }
        });
    }

    @OnClick(R.id.title_bt_back)
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }


}
