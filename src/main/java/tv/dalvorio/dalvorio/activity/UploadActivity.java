/*
 * Lets the user set a title and a cover frame, then mixes the recorded audio tracks with the raw
 * video into a file and uploads it. Both confirm buttons lead to doMuxAndUpload. That method shows
 * a progress dialog and starts a Muxer. Its success or failure comes back as bus events. On
 * success, recordMuxSucceed builds an UploadConfig and starts the upload. onProgress and
 * onComplete then update the same progress dialog and open MainActivity when the upload succeeds.
 * A preference flag records whether cover choice was finished; it is saved on back and read on the
 * next create.
 */
package tv.dalvorio.dalvorio.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.OnClick;

import com.f2prateek.dart.InjectExtra;
import com.qiniu.android.http.ResponseInfo;
import com.squareup.otto.Subscribe;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

import tv.dalvorio.dalvorio.R;
import tv.dalvorio.dalvorio.application.BaseApplication;
import tv.dalvorio.dalvorio.avos.AVAnalyticsLabel;
import tv.dalvorio.dalvorio.avos.AVFXMovie;
import tv.dalvorio.dalvorio.avos.AVVisualFX;
import tv.dalvorio.dalvorio.ccmisc.ColaConsentDialogs;
import tv.dalvorio.dalvorio.codec.MP4Writer;
import tv.dalvorio.dalvorio.fragment.CoverChooserFragment;
import tv.dalvorio.dalvorio.fragment.MyGalleryFragment;
import tv.dalvorio.dalvorio.utils.FragmentCache;
import tv.dalvorio.dalvorio.utils.ImageLoader;
import tv.dalvorio.dalvorio.utils.DalvorioUtils;
import tv.dalvorio.dalvorio.utils.Muxer;
import tv.dalvorio.dalvorio.utils.TM;
import tv.dalvorio.dalvorio.utils.UploadConfig;
import tv.dalvorio.dalvorio.utils.UploadUtils;
import tv.dalvorio.dalvorio.utils.UtilsPackage;

@BaseActivity.NoTitle
@AVAnalyticsLabel("upload")
public class UploadActivity extends BaseActivity implements UploadUtils.UploadCallback {

	/**
	 * Caps the title through a LengthFilter and is the denominator in the counter text.
	 */
	public static final int MAX_TITLE_LENGTH = 20;
	/**
	 * Static, so the cover-chooser fragment comes from one cache shared by every instance of this
	 * activity.
	 */
	private static final FragmentCache<CoverChooserFragment> sFragmentCache
		= new FragmentCache<>();

	/**
	 * Written in onBackPressed and read in onCreate to restore the cover chooser's finished state.
	 */
	public static final String PREF_UPLOAD_THUMBNAIL_FINISHED = "uploadThumbnailFinished";

	/**
	 * Filled before use by the extras injector; any missing key aborts injection with an
	 * exception.
	 */
	@InjectExtra("vidRenderMuxed") String mSourcePath;
	@InjectExtra("buildUrl") String mSourceUrl;

	@InjectExtra("vidRenderRaw")String mVidRaw;
	@InjectExtra("audSource")String mAudSource;
	@InjectExtra("audEffect")String mAudEffect;
	@InjectExtra("volumeSource")float mVolumeSource;
	@InjectExtra("volumeEffect")float mVolumeEffect;
	@InjectExtra("overlayDelayUs")long mOverlayDelayUs;
	@InjectExtra("durationMs")int mDurationMs;

	@InjectExtra("buildPath")String mBuildPath;

	@Bind(R.id.upload_et) EditText mEt;
	@Bind(R.id.upload_et_counter) TextView mTvCounter;
	@Bind(R.id.bt_upload_confirm_youku) View mBtUploadToYouku;
	@Bind(R.id.bt_upload_confirm) View mBtUploadToDalvorio;

	@Inject SharedPreferences mSharedPreferences;
	private CoverChooserFragment mFragCoverChooser;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_upload);

		// Looked up by tag first, so a fragment restored by the fragment manager is reused instead
		// of a second one being added.
		mFragCoverChooser = (CoverChooserFragment) getSupportFragmentManager()
				.findFragmentByTag("coverChooser");

		if (mFragCoverChooser == null) {
			mFragCoverChooser = sFragmentCache.getFragment(CoverChooserFragment.class);
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.cover_chooser_container, mFragCoverChooser, "coverChooser")
					.commit();
		}
		// Links the chooser to the large cover view and hands it both the muxed file path and the
		// source URL.
		mFragCoverChooser.manage((ImageView) findViewById(R.id.iv_cover_big));
		mFragCoverChooser.setData(mSourcePath, mSourceUrl);

		// filter and count
		mEt.setFilters(new InputFilter[]{
				// max char length
				new InputFilter.LengthFilter(MAX_TITLE_LENGTH),
				// no space allowed
				new InputFilter() {
					@Override
					public CharSequence filter(CharSequence source, int start,
							int end, Spanned dest, int dstart, int dend) {

						// Removes every whitespace character from the inserted text before the
						// count is taken.
						source = source.toString().replaceAll("\\s", "");

						// the range dstart..dend of dest is replaced by source
						int count = dest.length() - (dend - dstart) + source.length();
						// Worked example: with dest "abc" and one character at 1..2 replaced by
						// "xy", the count is 3 - 1 + 2 = 4, shown as "4/20".
						mTvCounter.setText(String.format("%d/%d", count, MAX_TITLE_LENGTH));

						return source;
					}
				}
		});

		// With no downloaded effect, a toast is shown and the screen closes.
		AVVisualFX currentFx = BaseApplication.getInstance().getCurrentDownloadedVFX();

		if ( currentFx == null ) {
			TM.makeText(this, "无法读取特效文件", Toast.LENGTH_SHORT).show();
			finish();
		} else if (currentFx.isCola()) {
			// For this kind of effect the extra upload button appears, and the main button is
			// moved to the right so both fit.
			mBtUploadToYouku.setVisibility(View.VISIBLE);
			((FrameLayout.LayoutParams) mBtUploadToDalvorio.getLayoutParams()).gravity =
					Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			mEt.setText(currentFx.getDisplayTitle());
			// The flag saved on the last back press puts the chooser straight into its finished
			// state.
			if (mSharedPreferences.getBoolean(PREF_UPLOAD_THUMBNAIL_FINISHED, false)) {
				mFragCoverChooser.forceFinish();
			}
		} else {
			mEt.setText(currentFx.getDisplayTitle());
			if (mSharedPreferences.getBoolean(PREF_UPLOAD_THUMBNAIL_FINISHED, false)) {
				mFragCoverChooser.forceFinish();
			}
		}
	}

	@Override
	@OnClick(R.id.title_bt_back)
	public void onBackPressed() {
		// Saves whether the cover was chosen, so returning to this screen restores that state.
		if ( mFragCoverChooser != null)
			mSharedPreferences.edit().putBoolean(PREF_UPLOAD_THUMBNAIL_FINISHED,
					mFragCoverChooser.isFinished()).apply();
		super.onBackPressed();
	}


	@OnClick(R.id.bt_upload_confirm)
	public void onConfirm() {
		final AVVisualFX currentFx = BaseApplication.getInstance().getCurrentDownloadedVFX();
		if ( currentFx == null ) {
			TM.makeText(this, "无法读取特效文件", Toast.LENGTH_SHORT).show();
			finish();
		} else if (currentFx.isCola()) {
			// The same runnable is passed in both callback positions, so either dialog outcome
			// runs doMuxAndUpload.
			Runnable tryRunnable = () -> doMuxAndUpload(currentFx);

			ColaConsentDialogs.showYoukuDialogIfNecessary(tryRunnable,
					tryRunnable, UploadActivity.this, mSharedPreferences);
		} else {
			doMuxAndUpload(currentFx);
		}
	}

	@OnClick(R.id.bt_upload_confirm_youku)
	public void onConfirmYouku() {
		final AVVisualFX currentFx = BaseApplication.getInstance().getCurrentDownloadedVFX();

		if ( currentFx == null ) {
			TM.makeText(this, "无法读取特效文件", Toast.LENGTH_SHORT).show();
			finish();
		} else if (currentFx.isCola()) {
			// The second callback is null, so an upload starts only through the first callback.
			ColaConsentDialogs.showYoukuLegalDialogIfNecessary(
					() -> doMuxAndUpload(currentFx),
					null, UploadActivity.this, mSharedPreferences
			);
		}
	}

	protected void doMuxAndUpload(final AVVisualFX currentFx) {
		// Starts the progress dialog at 0. The upload later updates it through onProgress, and
		// recordMuxSucceed makes it cancelable.
		showProgress("正在上传视频", null, 0);
		new Muxer() {
			{
				// The three audio inputs are the source audio at its own volume, the effect audio
				// delayed in milliseconds, and the muxed file's audio at full volume. For example,
				// 1500000 µs of delay becomes 1500. The effect track repeats only when the effect
				// says so.
				addAudioInput(mAudSource, 0, mVolumeSource, false);
				addAudioInput(mAudEffect, (int)(mOverlayDelayUs/1000), mVolumeEffect,
						currentFx.isRepeat());
				addAudioInput(mSourcePath, 0, 1f, false);
				setVideoInput(new MP4Writer.H264FileDescriptor(mVidRaw,
						"eng",
						DalvorioUtils.getFrameRate(), 1));
			}
		}.go(mDurationMs, mBuildPath);
	}

	@Subscribe
	public void recordMuxSucceed(final Muxer.OnMuxSucceedEvent event) {
		// Events that arrive while this screen is not resumed are kept and handled on resume.
		if (isActivityResumed()) {
			try {

				// Built in an initializer block, so every setter runs before the config reaches
				// the dialog or the uploader.
				UploadConfig newUpload = new UploadConfig() {
					{
						setFilePath(event.filePath);
						setUploaderObjId(BaseApplication.getInstance().getCurrentUser().getObjectId());
						setFxName(BaseApplication.getInstance().getCurrentDownloadedVFX().getTitle());
						setTitle(mEt.getText().toString());
						// The cover position goes from microseconds to seconds; for example,
						// 2500000 becomes 2.5f.
						setVframeOffset(mFragCoverChooser.getPointingTimeUs() / 1000000f);
						setCola(ColaConsentDialogs.isConsentToYoukuLegal(mSharedPreferences));
						setCallback(UploadActivity.this);
					}
				};

				Dialog mProgress = getProgressDialog();

				// Registered before the upload starts, so cancelling the dialog or touching
				// outside it reaches the upload config.
				mProgress.setOnCancelListener(newUpload);
				mProgress.setCancelable(true);
				mProgress.setCanceledOnTouchOutside(true);

				UtilsPackage.upload( newUpload );

			} catch (Exception e) {
				// Any exception while building or starting the upload only logs it, shows a retry
				// toast and dismisses the progress dialog.
				e.printStackTrace();
				TM.makeText(BaseApplication.getInstance(), "上传失败，请稍候重试", Toast.LENGTH_SHORT)
						.show();
				hideProgress();
			}
		} else {
			runOnNextResume(() -> recordMuxSucceed(event));
		}
	}

	@Subscribe
	public void recordOnMuxFailEvent(final Muxer.OnMuxFailEvent event) {
		if (isActivityResumed()) {
			hideProgress();
			TM.makeText(this, "无法导出文件，请重新合成或者尝试再次拍摄", Toast.LENGTH_SHORT).show();
		} else {
			runOnNextResume(() -> recordOnMuxFailEvent(event));
		}
	}

	@Override
	public void onComplete(String usageClipKey,  ResponseInfo info, JSONObject response) {

		// Only network, server and cancel failures show a toast; any other failure just dismisses
		// the progress dialog.
		if ( !info.isOK() ) {
			if ( info.isNetworkBroken() ) {
				TM.makeText(this, "上传失败，请检查网络状况", Toast.LENGTH_SHORT).show();
			}
			else if ( info.isServerError() ) {
				TM.makeText(this, "视频托管服务器出问题了，请稍候再试试", Toast.LENGTH_SHORT).show();
			}
			else if ( info.isCancelled() ) {
				TM.makeText(this, "取消上传", Toast.LENGTH_SHORT).show();
			}

			hideProgress();

		} else {

			logEvent("upload_success");

			try {
				// The new movie id keys the chosen cover into the image cache, so the gallery can
				// show it before the server copy arrives. A bad response only skips this step, and
				// navigation still happens.
				String movieId = response.getJSONObject("movie").getString("objectId");
				Bitmap coverBitmap = mFragCoverChooser.getCurrentCoverBitmap();
				if ( coverBitmap != null ) {
					ImageLoader.cacheLocalBitmap(coverBitmap,
							AVFXMovie.getDummyPostUrl(movieId));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			hideProgress();

			// The gallery is told to reload, so the new movie is listed when MainActivity switches
			// to it.
			MyGalleryFragment.forceRefresh();

			// CLEAR_TOP returns to an existing MainActivity and closes the screens above it. The
			// extras ask it to switch tabs and identify the uploaded file.
			startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
							.putExtra("switchToMyFrag", true)
							.putExtra("uploadedMoviePath", mBuildPath)
			);
		}
	}

	@Override
	public void onProgress(String key, double percent) {
		// A fraction such as 0.42 becomes 42 in the dialog.
		showProgress("正在上传视频", null, (int) (percent * 100));
	}

}
