/*
 * Form screen where a prize winner enters a name, a phone number and an address, which are saved
 * as an AVColaWinnerInfo record. onCreate picks the banner from the injected prize value and
 * installs the input rules. The name field keeps only CJK ideographs and allows at most 4 of them.
 * The phone field turns red and shows a prompt until it holds exactly 11 characters. onConfirm
 * validates the form, shows a progress dialog and saves in the background; only a successful save
 * posts the message event and leaves the screen.
 */
package tv.dalvorio.dalvorio.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.Bind;
import butterknife.OnClick;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.SaveCallback;
import com.f2prateek.dart.InjectExtra;

import tv.dalvorio.dalvorio.R;
import tv.dalvorio.dalvorio.application.BaseApplication;
import tv.dalvorio.dalvorio.avos.AVColaWinnerInfo;
import tv.dalvorio.dalvorio.utils.MessageStateChangedEvent;
import tv.dalvorio.dalvorio.utils.SimpleTextWatcher;

public class ColaAwardActivity extends BaseActivity {

    public static final String EXTRA_PRIZE = "prize";

    /**
     * The default of -1 matches no case in onCreate's switch, so an activity whose prize is never
     * injected throws there.
     */
    @InjectExtra(EXTRA_PRIZE) public int prize = -1;

    @Bind(R.id.banner) public ImageView mIvBanner;
    @Bind(R.id.et_name) public EditText mEtName;

    @Bind(R.id.et_telephone) public EditText mEtTelephone;
    @Bind(R.id.et_address) public EditText mEtAddress;
    @Bind(R.id.prompt_wrong_telephone) public View mPromptWrongTelephone;

    @Bind(R.id.tv_confirm) public View mBtConfirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cola_award  );

        setupInputContstraints();

        // Only values 1 and 2 have banners; any other value ends onCreate with
        // IllegalArgumentException.
        switch (prize) {
            case 1:
                mIvBanner.setImageResource(R.drawable.banner_cola_award_watch);
                break;
            case 2:
                mIvBanner.setImageResource(R.drawable.banner_cola_award_bottle);
                break;
            default:
                throw new IllegalArgumentException("wrong prize "+prize);
        }
    }

    private void setupInputContstraints() {
        // The filter replaces the incoming text with only its characters in the range U+4E00 to
        // U+9FA5, so typing "Li王" inserts just "王".
        InputFilter chineseFilter = (CharSequence source, int start, int end, Spanned dest, int dstart, int dend) -> {
            return source.toString().replaceAll("[^\\u4E00-\\u9FA5]", "");
        };
        // The filters run in array order, so the length limit of 4 counts only the characters left
        // after the filter.
        mEtName.setFilters(new InputFilter[]{chineseFilter, new InputFilter.LengthFilter(4)});
        mEtTelephone.addTextChangedListener(new SimpleTextWatcher() {
            final boolean[] userInput = {true};
            @Override
            public void afterTextChanged(Editable s) {
                // The color and the prompt are re-evaluated after each edit, so the field reads
                // red with the prompt visible at 10 or 12 characters and black at exactly 11.
                if (userInput[0]) {
                    if (s.length()!=11) {
                        mEtTelephone.setTextColor(0xFFFF0000);
                        mPromptWrongTelephone.setVisibility(View.VISIBLE);
                    } else {
                        mEtTelephone.setTextColor(0xFF000000);
                        mPromptWrongTelephone.setVisibility(View.INVISIBLE);
                    }
                } else {
                    userInput[0] = false;
                }
            }
        });
    }

    @OnClick(R.id.title_bt_back)
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @OnClick(R.id.tv_confirm)
    public void onConfirm() {
        if (validateInputs()) {
            showProgress("请安心等待奖品哟。",null);
            saveInfo(()->{
                BaseApplication.postEventOnMainThread(new MessageStateChangedEvent(-1));
                hideProgress();
                onBackConfirmed();
            });
        }
    }

    private boolean validateInputs() {
        // The name needs at least 2 characters, which the filters keep between 2 and 4 CJK
        // ideographs, the phone needs exactly 11, and the address cannot be empty; failing input
        // does nothing and shows no message.
        if (mEtName.length()>1 && mEtTelephone.length()==11 && mEtAddress.length()>0) {
            return true;
        }
        return false;
    }

    private void saveInfo(final Runnable onComplete) {
        String nameChs = mEtName.getText().toString();
        String telephone = mEtTelephone.getText().toString();
        String address = mEtAddress.getText().toString();
        // The record is built and saved asynchronously, and the result arrives in done.
        new AVColaWinnerInfo.Builder().nameChs(nameChs).telephone(telephone).address(address).create().saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                // On success onComplete posts the event, hides progress and leaves; on failure
                // only the progress is hidden, and the user stays on the form to retry.
                if (e==null) {
                    onComplete.run();
                } else {
                    hideProgress();
                }
            }
        });
    }
}
