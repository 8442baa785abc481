/*
 * Shows a timed splash screen and then opens either the first-run welcome screen or the main
 * screen. When the splash is disabled, onCreate navigates at once. Otherwise it builds the logo,
 * background, countdown and skip button. The delay timer and the skip button both call next(),
 * which records the request once and navigates only while the activity is resumed. If the activity
 * is not resumed, onResume carries out the pending navigation.
 */
package tv.dalvorio.dalvorio.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import tv.dalvorio.dalvorio.R;
import tv.dalvorio.dalvorio.avos.AVOSSyncTask;
import tv.dalvorio.dalvorio.utils.ImageLoader;
import tv.dalvorio.dalvorio.utils.DalvorioUtils;
import tv.dalvorio.dalvorio.utils.SmartBarUtils;
import tv.dalvorio.dalvorio.utils.SplashUtils;
import tv.dalvorio.dalvorio.widgets.DrawableView;

public class SplashActivity extends BaseActivity {

    /**
     * Preferences file and key that record whether the welcome screen has been shown; doNext reads
     * the flag and sets it on first run.
     */
    public static final String SP_WELCOME = "welcome";
    public static final String SP_KEY_DISPLAYED = "displayed";

    /**
     * Set by next() so navigation is requested only once; resumed tracks onResume/onPause so
     * navigation and countdown updates happen only in the foreground.
     */
    private boolean nexted = false;
    private boolean resumed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        SmartBarUtils.hide(getWindow().getDecorView());
        if (!AVOSSyncTask.isInited()) {
            AVOSSyncTask.attachToOrCreateNewTaskWeak(null);
        }
        SplashUtils.SplashInfo info = SplashUtils.getInfo();
        if (info.enabled) {
            setContentView(R.layout.activity_splash);
            if (info.logoResId != 0) {
                ImageView iv = (ImageView) findViewById(R.id.iv_channel_logo);
                int windowHeight = getWindowManager().getDefaultDisplay().getHeight();
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) iv.getLayoutParams();
                // Bottom margin is 9/48 of the window height, e.g. 1920 px gives 1920 * 9 / 48 =
                // 360 px.
                lp.setMargins(lp.leftMargin, lp.topMargin, lp.rightMargin, windowHeight * 9 / 48);
                iv.setLayoutParams(lp);
                iv.setImageResource(info.logoResId);
            }
            DrawableView dv = ButterKnife.findById(this, R.id.dv_background);
            // Catching OutOfMemoryError lets the splash continue without the background drawable
            // instead of crashing.
            try {
                dv.setDrawable(getResources().getDrawable(R.drawable.splash_bg));
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
            // When the bitmap arrives, it crossfades from the current background to the loaded
            // image over 250 ms.
            new ImageLoader(this, android.R.color.transparent).load(info.url, bm -> {
                TransitionDrawable td = new TransitionDrawable(new Drawable[]{dv.getDrawable(), new BitmapDrawable(bm)});
                dv.setDrawable(td);
                td.startTransition(250);
            });

            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(SplashActivity.this::next, info.duration);
            View btSkip = findViewById(R.id.splash_skip);
            btSkip.setVisibility(View.VISIBLE);
            btSkip.setOnClickListener(v -> next());
            TextView tv = (TextView) findViewById(R.id.splash_count_down);   //逐秒倒计时
            for (int i = 0; i * 1000 < info.duration; i++) {
                String text = String.valueOf(i);
                handler.postDelayed(() -> {
                    if (resumed) {
                        tv.setText(text);
                    }
                }, info.duration - i * 1000);
                tv.setText(String.valueOf(i / 1000));
            }
            tv.setText(String.valueOf(info.duration / 1000));

        } else {
            doNext();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        if (nexted) {
            doNext();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    /**
     * Synchronized with the nexted check so the timer and the skip button cannot both start
     * navigation.
     */
    synchronized final void next() {
        if (!nexted) {
            // while paused, navigation is deferred to onResume
            nexted = true;
            if (resumed) {
                doNext();
            }
        }
    }

    private void doNext() {
        boolean welcomeDisplayed = getSharedPreferences(SP_WELCOME, Context.MODE_PRIVATE).getBoolean(SP_KEY_DISPLAYED, false);
        if (!welcomeDisplayed) {
            DalvorioUtils.clearExtCache();
            getSharedPreferences(SP_WELCOME, Context.MODE_PRIVATE).edit().putBoolean(SP_KEY_DISPLAYED, true).apply();
        }
        // finish() drops the splash from the back stack, and the fade transition is applied after
        // the activity switch.
        startActivity(new Intent(this, welcomeDisplayed ? MainActivity.class : WelcomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
