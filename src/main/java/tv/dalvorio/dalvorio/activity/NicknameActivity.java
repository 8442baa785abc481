/*
 * Lets a user who arrived through a social platform login choose a nickname and sign up. onCreate
 * takes the platform from the prefix of the injected user name and fetches that platform's
 * profile. It builds mDummyUser from the profile, shows the avatar and suggested nickname, and
 * checks that name without signing up. Confirming runs the check again with sign-up turned on.
 * UserNameValidateTask queries the cloud user table off the UI thread, then finishes with
 * RESULT_OK after a sign-up or flips the prompt when the name is taken.
 */
package tv.dalvorio.dalvorio.activity;

import android.os.Bundle;
import android.text.Editable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import butterknife.Bind;
import butterknife.OnClick;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.f2prateek.dart.InjectExtra;
import com.umeng.socialize.controller.listener.SocializeListeners;

import java.util.HashMap;
import java.util.Map;

import tv.dalvorio.dalvorio.R;
import tv.dalvorio.dalvorio.application.BaseApplication;
import tv.dalvorio.dalvorio.avos.AVConst;
import tv.dalvorio.dalvorio.avos.DummyUser;
import tv.dalvorio.dalvorio.utils.ImageLoader;
import tv.dalvorio.dalvorio.utils.RefTask;
import tv.dalvorio.dalvorio.utils.SimpleTextWatcher;
import tv.dalvorio.dalvorio.utils.SocialConst;
import tv.dalvorio.dalvorio.utils.TM;

@BaseActivity.NoTitle
public class NicknameActivity extends BaseActivity
{

    /**
     * Injected from the launching intent; it must contain a '.', because onCreate parses the text
     * before the first '.' as the platform type.
     */
    @InjectExtra(value = EXTRA_USER_NAME)
    String mUserName;

    @Bind(R.id.sign_up_et)
    EditText mEt;

    @Bind(R.id.sign_up_avatar)
    ImageView mIvAvatar;

    @Bind(R.id.sign_prompt_flipper)
    ViewFlipper mPromptFlipper;


    /**
     * Null until the platform profile arrives in onComplete; validateUserName writes the edited
     * nickname into it before each check.
     */
    private DummyUser mDummyUser;


    private ImageLoader mLoader;

    public NicknameActivity()
    {
        mLoader = new ImageLoader(BaseApplication.getInstance(), R.drawable.ic_avatar_default);
    }

    public static final String EXTRA_USER_NAME = "extraUserName";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        logEvent("new_signup");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);


        mEt.addTextChangedListener(new SimpleTextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s)
            {
                String string = s.toString();
                // Strips every whitespace character. Writing the result back calls this callback
                // again, but then the lengths match and it stops. For "a b" the field becomes "ab"
                // with the cursor at its end.
                String trim = string.replaceAll("\\s", "");
                if (trim.length() != s.length())
                {
                    mEt.setText(trim);
                    mEt.setSelection(mEt.length());
                }
            }
        });


        runOnUiThread(() ->
        {
            // The text before the first '.' selects the platform, so "x.y.z" gives "x"; with no
            // '.', indexOf returns -1 and substring throws.
            SocialConst.SSOType type = SocialConst.SSOType.parse(mUserName.substring(0, mUserName.indexOf('.')));
            if (type == null)
            {
                TM.makeText(this, "请重试", Toast.LENGTH_SHORT).show();
                finish();
            }
            else
            {
                showProgress("请稍候","正在读取" + type.nameChs() + "帐号信息");
                getUMController().getPlatformInfo(this, type.getShareMedia(), new SocializeListeners.UMDataListener()
                {
                    @Override
                    public void onStart()
                    {

                    }

                    @Override
                    public void onComplete(int i, Map<String, Object> map)
                    {
                        // Without profile data there is no user to build, so the progress dialog
                        // is closed and the activity finishes.
                        if (map == null)
                        {
                            Toast.makeText(NicknameActivity.this, "请重试", Toast.LENGTH_SHORT).show();
                            hideProgress();
                            finish();
                            return;
                        }

                        // Copies the profile into a String map, dropping null values and
                        // converting the rest with String.valueOf, so createDummyUser receives
                        // only non-null strings.
                        mDummyUser = type.createDummyUser(new HashMap<String, String>()
                        {
                            {
                                for (Map.Entry<String, Object> entry : map.entrySet())
                                {
                                    Object v = entry.getValue();
                                    if (v != null)
                                        put(entry.getKey(), String.valueOf(v));
                                }
                            }
                        });

                        mLoader.load(mDummyUser.getAvatar(), mIvAvatar);
                        mEt.setText(mDummyUser.getUserNameOriginal());
                        // Checks the suggested nickname at once without signing up, so a taken
                        // name flips the prompt before the user edits anything.
                        validateUserName(false);
                    }
                }
                );
            }
        });
    }

    @OnClick(R.id.title_bar_bt_cancel)
    @Override
    public void onBackConfirmed()
    {
        // The result is set before delegating, so the caller receives RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        super.onBackConfirmed();
    }

    @OnClick(R.id.title_bar_bt_confirm)
    public void onConfirm()
    {
        logEvent("tap_signup");
        showProgress("请稍候", null);
        validateUserName(true);
    }


    private void validateUserName(boolean doSignup)
    {
        String currUserName = mEt.getText().toString();
        // Names shorter than two characters are never queried; the only feedback is the progress
        // dialog closing.
        if (currUserName.length() < 2)
        {
            hideProgress();
            return;
        }

        mDummyUser.setUserName(currUserName);
        new UserNameValidateTask(this, doSignup, mDummyUser).go();
        hideKeyboard();
    }


    /**
     * Static, so it holds no implicit reference to the activity; RefTask keeps the activity and
     * hands it to onResultWithValidInstance. The result is false when the nickname is taken, true
     * when it is free (and signed up if doSignup), and null on a cloud error.
     */
    private static class UserNameValidateTask extends RefTask<NicknameActivity, Void, Boolean>
    {
        private final DummyUser du;
        private final boolean doSignup;

        public UserNameValidateTask(NicknameActivity signUpActivity, boolean doSignup, DummyUser du)
        {
            super(signUpActivity);
            this.du = du;
            this.doSignup = doSignup;
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            Boolean ret;
            AVQuery<AVUser> query = AVQuery.getQuery(AVUser.class);
            query.whereEqualTo(AVConst.getPropUserNickname(), du.getUserName());
            try
            {
                query.find();

                // Any existing user with this nickname makes the name unavailable, and no sign-up
                // is attempted.
                if (query.count() > 0)
                    return false;

                if (doSignup)
                {
                    AVUser user = new AVUser();
                    // The new account takes its profile fields from the dummy user and the default
                    // password from AVConst.
                    du.copyToAVUser(user);
                    user.setPassword(AVConst.getDefaultPassword());
                    user.signUp();
                    ret = true;
                }
                else ret = true;
            } catch (AVException e)
            {
                e.printStackTrace();
                // null, as distinct from false, marks an error, so the result handler shows the
                // network toast instead of the name-taken prompt.
                ret = null;
            }

            return ret;
        }

        @Override
        protected void onResultWithValidInstance(NicknameActivity instance, Boolean result)
        {
            super.onResultWithValidInstance(instance, result);
            instance.hideProgress();

            if (result == null)
                TM.makeText(instance, R.string.sign_up_toast_network_error, Toast.LENGTH_SHORT).show();
            else if (result)
            {
                // A free name finishes the screen only when this run signed up; the check made on
                // load leaves the screen open.
                if (doSignup)
                {
                    instance.setResult(RESULT_OK);
                    instance.finish();
                }
            }
            else
                instance.mPromptFlipper.showNext();
        }
    }

}
