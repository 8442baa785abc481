/*
 * Home gallery of recommended movies, loaded in pages of 10 by descending weight, with a message
 * button that glows while a prize is available. A static prize value is shared by all instances:
 * checkPrize queries it off the main thread and posts a MessageStateChangedEvent when it differs,
 * and the event handler stores it and redraws the button. Page loads run in FXMovieLoadTask, which
 * also refreshes the prize; when the list is already filled and no load runs, onViewCreated runs
 * that check itself. Each movie also gets a drop-down menu for filing an abuse report.
 */
package tv.dalvorio.dalvorio.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.OnClick;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.SaveCallback;
import com.squareup.otto.Subscribe;

import java.util.List;

import javax.inject.Inject;

import tv.dalvorio.dalvorio.R;
import tv.dalvorio.dalvorio.activity.ColaAwardActivity;
import tv.dalvorio.dalvorio.application.BaseApplication;
import tv.dalvorio.dalvorio.avos.AVAbuseContent;
import tv.dalvorio.dalvorio.avos.AVAnalyticsLabel;
import tv.dalvorio.dalvorio.avos.AVColaWinnerInfo;
import tv.dalvorio.dalvorio.avos.AVFXMovie;
import tv.dalvorio.dalvorio.utils.ContinuousTransitionDrawable;
import tv.dalvorio.dalvorio.utils.MessageStateChangedEvent;
import tv.dalvorio.dalvorio.utils.RefTask;

@AVAnalyticsLabel("home")
public class RecGalleryFragment extends SubGalleryFragment {

    /**
     * Filled by RecGalleryFragment_MembersInjector after the superclass members are injected.
     */
    @Inject
    SharedPreferences mSharedPreferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public String getTitle() {
        return BaseApplication.getInstance().getString(R.string.gallery_title_recommend);
    }

    @Override
    protected View onCreateRootView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false, so the framework attaches the returned root; the superclass
        // gallery view is added after this layout's own children, so the layout wraps it.
        ViewGroup vg = (ViewGroup) inflater.inflate(R.layout.fragment_rec_gallery, container,
                false);
        View superView = super.onCreateRootView(inflater, container, savedInstanceState);
        vg.addView(superView, vg.getChildCount());
        return vg;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Draws the button from the last known prize before any new check finishes.
        updateMessageButton();
        // A kept list is not reloaded, but the prize follows the user logged in now.
        if (!shouldInitData()) {
            // checkPrize blocks on a network query, so it runs on the shared AsyncTask pool;
            // failures are only printed.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                try {
                    checkPrize();
                } catch (AVException e) {
                    e.printStackTrace();
                }
            });
        }
    }

    protected void updateMessageButton() {
        // The glow loop of the image being replaced is stopped first.
        if (mIvMessage.getDrawable() instanceof TransitionDrawable) {
            ((TransitionDrawable) mIvMessage.getDrawable()).resetTransition();
        }

        // The prize is -1 until a check completes, so the button shows without glow until a
        // positive value arrives.
        if (prize > 0) {
            // Cross-fade makes the plain image fade out while the glow fades in, rather than the
            // glow being drawn over it.
            TransitionDrawable d = new ContinuousTransitionDrawable(new Drawable[] {
                    getResources().getDrawable(R.drawable.bt_message_no_glow),
                    getResources().getDrawable(R.drawable.bt_message_glow) }) {
                {
                    setCrossFadeEnabled(true);
                }
            };
            mIvMessage.setImageDrawable(d);
            // Each transition pass between the two images takes 1000 ms.
            d.startTransition(1000);
        } else {
            mIvMessage.setImageResource(R.drawable.bt_message_no_glow);
        }
    }

    @Subscribe
    public void onMessageStateChangedEvent(MessageStateChangedEvent event) {
        // Events reach this handler on the main thread, where prize is assigned, so checkPrize
        // compares with a value set only here.
        prize = event.value;
        updateMessageButton();
    }

    @OnClick(R.id.bt_main_message)
    public void onMessage() {
        // Taps do nothing while prize is 0 or the initial -1; a positive prize is handed to
        // ColaAwardActivity as the "prize" extra.
        if (prize > 0) {
            startActivity(new Intent(getActivity(), ColaAwardActivity.class).putExtra("prize",
                    prize));
        }
    }

    @Override
    protected boolean shouldInitData() {
        // The first load is requested only while getCount() is zero; a retained list keeps its
        // items.
        return getCount() == 0;
    }

    @Override
    protected void load(int maxWeight) {
        // maxWeight chooses between a fresh first page and a follow-on page, as handled in
        // FXMovieLoadTask.
        new FXMovieLoadTask(this, maxWeight).go();
    }

    @Bind(R.id.bt_main_message)
    ImageView mIvMessage;

    /**
     * 上次查询到的奖品结果
     */
    private static int prize = -1;

    /**
     * Queries the current user's prize synchronously, so call it off the main thread.
     */
    private static void checkPrize() throws AVException {
        // Example: prize is -1 and the query returns 0, so an event is posted and the handler sets
        // prize to 0; a later check that returns 0 again posts nothing.
        int gotPrize = AVColaWinnerInfo.isAwardAvailableSync();
        if (gotPrize != prize) {
            BaseApplication.postEventOnMainThread(new MessageStateChangedEvent(gotPrize));
        }
    }

    private static class FXMovieLoadTask extends
            RefTask<RecGalleryFragment, Void, List<AVFXMovie>> {

        /**
         * A value above zero marks a follow-on page; zero or less means reload from the top.
         */
        private final int maxWeight;

        public FXMovieLoadTask(RecGalleryFragment galleryFragment, int maxWeight) {
            super(galleryFragment);
            this.maxWeight = maxWeight;
        }

        @Override
        protected List<AVFXMovie> doInBackground(Void... params) {
            // Stays null if the query throws, and that null is what reaches
            // onResultWithValidInstance.
            List<AVFXMovie> result = null;
            try {
                try {
                    // Every page load also refreshes the prize; its own catch lets the movie query
                    // run even when the prize check fails.
                    checkPrize();
                } catch (AVException e) {
                    e.printStackTrace();
                }
                AVQuery<AVFXMovie> query = AVQuery.getQuery(AVFXMovie.class);
                // Example: load(50) asks for up to 10 recommended, not-deleted movies with weight
                // below 50, highest weight first, with their uploader objects included.
                query.setLimit(10);
                query.whereEqualTo("recommended", true);
                query.whereEqualTo("markAsDelete", false);
                query.addDescendingOrder("weight");
                query.include("uploader");
                if (maxWeight > 0) {
                    query.whereLessThan("weight", maxWeight);
                }
                // find() blocks, which is why the query runs in doInBackground.
                result = query.find();
                for (AVFXMovie movie : result) {
                    // Each movie's cache is prepared on this background thread before the list
                    // reaches the UI.
                    movie.prepareCache();
                }
            } catch (AVException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onResultWithValidInstance(RecGalleryFragment instance, List<AVFXMovie> result) {
            super.onResultWithValidInstance(instance, result);
            // A follow-on page is appended to the list; a fresh load replaces the list and resets
            // the logged position.
            if (maxWeight > 0) {
                instance.appendList(result);
            } else {
                instance.setList(result);
                instance.clearLogPosition();
            }
        }
    }

    @Override
    public void extra(View anchor, final AVFXMovie movie) {
        // Builds a drop-down holding a report button for the given movie, anchored under the
        // tapped view.
        PopupWindow dropDown = new PopupWindow(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT) {
            {
                View v = LayoutInflater.from(getActivity()).inflate(R.layout.gallery_extra_rec,
                        null);
                View btReport = v.findViewById(R.id.gallery_extra_report);
                btReport.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The menu closes before the report is saved, so the save runs without the
                        // menu on screen.
                        dismiss();
                        // Saves an abuse record for the movie in the background; success shows a
                        // confirmation toast and an error is only printed.
                        AVAbuseContent.createFor(movie).saveInBackground(new SaveCallback() {
                            @Override
                            public void done(AVException e) {
                                if (e == null) {
                                    Toast.makeText(getActivity(),
                                            R.string.gallery_hint_report_complete,
                                            Toast.LENGTH_SHORT)
                                            .show();
                                } else {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                });
                // An outside tap can dismiss a PopupWindow only when it has a background drawable,
                // so an empty one is set together with outside touch.
                setBackgroundDrawable(new BitmapDrawable());
                setOutsideTouchable(true);
                setContentView(v);
            }
        };
        dropDown.showAsDropDown(anchor);
    }

}
