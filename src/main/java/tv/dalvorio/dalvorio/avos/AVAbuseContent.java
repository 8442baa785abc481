/*
 * Creates an abuse report record that ties a reported movie to the application's current user. The
 * caller must save it, and its cache-preparation hook does nothing.
 */
package tv.dalvorio.dalvorio.avos;

import com.avos.avoscloud.AVClassName;

import tv.dalvorio.dalvorio.application.BaseApplication;

@AVClassName("AbuseContent")
public class AVAbuseContent extends BaseAVObject<AVAbuseContent>{

    private static final String COL_MOVIE = "movie";
    private static final String COL_REPORTER = "reporter";

    public static AVAbuseContent createFor(AVFXMovie movie) {
        AVAbuseContent ac = new AVAbuseContent();
        ac.put(COL_MOVIE, movie);
        ac.put(COL_REPORTER, BaseApplication.getInstance().getCurrentUser());

        return ac;
    }


    @Override
    protected void onPrepareCache() {
    }

}
