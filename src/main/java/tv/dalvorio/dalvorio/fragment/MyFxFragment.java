/*
 * Shows the user's own visual effects, with a login hint layered under the list inherited from
 * FxListFragment. The hint and the list swap visibility when the view is created and each time the
 * login state changes. The local list holds only effects that are downloaded or downloading.
 * Deleting an effect or starting a download goes through the same handling as a server sync.
 */
package tv.dalvorio.dalvorio.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.List;

import tv.dalvorio.dalvorio.R;
import tv.dalvorio.dalvorio.avos.AVVisualFX;
import tv.dalvorio.dalvorio.avos.BaseAVObject;

public class MyFxFragment extends FxListFragment {

    private View mHintView;

    private View mListView;

    @Override
    public View onCreateRootView(LayoutInflater inflater, @Nullable ViewGroup container,
                                 @Nullable Bundle savedInstanceState) {
        // The hint is added before the list, so the list is the later child of the frame and draws
        // above it in the same area.
        FrameLayout parent = new FrameLayout(getActivity());
        mHintView = inflater.inflate(R.layout.fragment_my_fx_hint, parent, false);
        mListView = super.onCreateRootView(inflater, container, savedInstanceState);
        parent.addView(mHintView);
        parent.addView(mListView);
        mHintView.findViewById(R.id.bt_my_login).setOnClickListener(v -> getLoginStatusController().tryLogin());
        return parent;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateHint();
    }

    /**
     * The isViewCreated guard matters because mHintView and mListView are only assigned in
     * onCreateRootView, so a login change before then does nothing here.
     */
    private void updateHint() {
        if (isViewCreated()) {
            boolean isLoggedIn = getLoginStatusController().checkLoginState();
            // INVISIBLE rather than GONE keeps both children laid out while only one is shown.
            mHintView.setVisibility(isLoggedIn ? View.INVISIBLE : View.VISIBLE);
            mListView.setVisibility(isLoggedIn ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void onLoginStatusChanged(boolean loggedIn) {
        super.onLoginStatusChanged(loggedIn);
        updateHint();
    }

    @Override
    protected List<AVVisualFX> onLoadLocal() {
        // Effects are ordered by BaseAVObject.compare on their last-shot values.
        return BaseAVObject.getPredicatedList(AVVisualFX.class,
                (lhs, rhs) -> BaseAVObject.compare(lhs.getLastShot(), rhs.getLastShot()),
                input -> input.isFileDownloaded() || input.isDownloading());
    }

    @Override
    protected void onSelected() {
        // When logged out, the superclass selection handling is skipped and only the refresher is
        // disabled.
        if (getLoginStatusController().checkLoginState()) {
            super.onSelected();
        } else {
            setRefresherEnabled(false);
        }
    }

    @Override
    protected void onVFXDeleted() {
        // Deletion reuses the server-sync handling instead of editing the list directly.
        onAVOSSyncedFromServer();
    }

    @Override
    protected void onVFXDownloadStart() {
        onAVOSSyncedFromServer();
    }
}
