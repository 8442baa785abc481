/*
 * Feeds a settings list with one header row showing the current user's avatar and nickname, one
 * row per PrefItem constant, and one footer holding a login/logout button. Rows, header and footer
 * report clicks through PrefCallback. Every handler checks mCb when the click happens, so a
 * callback set after binding still receives clicks, and a null callback turns clicks into no-ops.
 * Header and footer read the login state from BaseApplication each time they are bound, so they
 * only change after login or logout once the list binds them again.
 */
package tv.dalvorio.dalvorio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVUser;

import java.util.Arrays;

import tv.dalvorio.dalvorio.R;
import tv.dalvorio.dalvorio.application.BaseApplication;
import tv.dalvorio.dalvorio.avos.AVConst;
import tv.dalvorio.dalvorio.utils.ImageLoader;
import tv.dalvorio.dalvorio.utils.SetView;
import tv.dalvorio.dalvorio.utils.SimpleHeaderAdapter;

public class PrefAdapter extends SimpleHeaderAdapter<PrefAdapter.PrefItem> {

    /**
     * Each constant stores the string resource id for its row title; row order follows declaration
     * order because the constructor passes values() to setList.
     */
    public enum PrefItem {

        PREF_UPDATE(R.string.list_pref_check_update),
        PREF_VOTE(R.string.list_pref_up_vote),
        PREF_FEEDBACK(R.string.list_pref_feed_back),
        PREF_WELCOME(R.string.list_pref_welcome_page),
        PREF_PRIVACY(R.string.list_pref_privacy_policy);

        private int titleRes;

        private PrefItem(int title) {
            this.titleRes = title;
        }

        /**
         * The title is resolved from the resource id each time a row is bound rather than stored
         * as text.
         */
        public String getTitle(Context context) {
            return context.getString(titleRes);
        }

    }

    @SetView(R.layout.list_pref_row)
    private static class ViewHolder extends tv.dalvorio.dalvorio.utils.ViewHolder {

        @tv.dalvorio.dalvorio.utils.ViewHolder.Inject(android.R.id.title)
        private TextView tvTitle;

        protected ViewHolder(View v) {
            super(v);
        }

    }

    @tv.dalvorio.dalvorio.utils.ViewHolder.Ignore
    private static class HeaderHolder extends tv.dalvorio.dalvorio.utils.ViewHolder {

        @Inject(R.id.list_pref_user_name)
        private TextView tvUsername;
        @Inject(R.id.list_pref_avatar)
        private ImageView ivAvatar;

        protected HeaderHolder(View v) {
            super(v);
        }
    }

    @tv.dalvorio.dalvorio.utils.ViewHolder.Ignore
    private static class FooterHolder extends tv.dalvorio.dalvorio.utils.ViewHolder {

        @Inject(R.id.list_pref_log_button)
        private TextView btLog;

        protected FooterHolder(View v) {
            super(v);
        }
    }

    /**
     * Optional listener shared by every row, the header and the footer; null means clicks are
     * ignored.
     */
    private PrefCallback mCb;

    public interface PrefCallback {

        public void onPrefClicked(PrefItem item);

        public void onLogin();

        public void onLogout();
    }

    private final tv.dalvorio.dalvorio.utils.ImageLoader mLoader;

    /**
     * BaseApplication.onCreate must have run first, because getInstance() returns the static
     * sInstance and is null before then.
     */
    public PrefAdapter() {
        mLoader = new ImageLoader(BaseApplication.getInstance(), R.drawable.ic_avatar_default);
        setList(Arrays.asList(PrefItem.values()));
    }

    public void setPrefCallback(PrefCallback cb) {
        this.mCb = cb;
    }

    @Override
    protected void setupView(final int position, tv.dalvorio.dalvorio.utils.ViewHolder h, View v) {
        final ViewHolder holder = (ViewHolder) h;
        final PrefItem item = getItem(position);
        holder.tvTitle.setText(item.getTitle(v.getContext()));
        holder.getRootView().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mCb != null) {
                    mCb.onPrefClicked(item);
                }

            }
        });
    }

    @Override
    public int getHeaderCount() {
        // Exactly one header, built by getHeaderAt, comes before the PrefItem rows.
        return 1;
    }

    @Override
    public View getHeaderAt(int headerPosition, View convertView, ViewGroup parent) {
        View v = null;
        HeaderHolder holder;
        AVUser user = BaseApplication.getInstance().getCurrentUser();
        if (convertView == null) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_pref_header, parent, false);
            holder = new HeaderHolder(v);
            v.setTag(holder);
        } else {
            v = convertView;
            holder = (HeaderHolder) v.getTag();
        }
        // When logged out, the header shows the default avatar and name, and tapping anywhere on
        // it asks the callback to log in.
        if (user == null) {
            holder.ivAvatar.setImageResource(R.drawable.ic_avatar_default);
            holder.tvUsername.setText(R.string.list_pref_user_name_default);
            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    if (mCb != null) {
                        mCb.onLogin();
                    }

                }
            });

        } else {
            // When logged in, the listener is cleared so a recycled header does not keep the login
            // handler from an earlier bind.
            mLoader.load(user.getString(AVConst.getPropUserAvatar()),holder.ivAvatar);
            holder.tvUsername.setText(user.getString(AVConst.getPropUserNickname()));
            v.setOnClickListener(null);
        }
        return v;
    }

    @Override
    public int getFooterCount() {
        return 1;
    }

    @Override
    public View getFooterAt(int footerPosition, View convertView, ViewGroup parent) {
        // Login state is read here, at bind time: true when AVUser reports a current user.
        boolean isLog = BaseApplication.getInstance().getCurrentUser() != null;
        View v;
        FooterHolder holder;
        if (convertView == null) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_pref_footer, parent, false);
            holder = new FooterHolder(v);
            v.setTag(holder);
        } else {
            v = convertView;
            holder = (FooterHolder) v.getTag();
        }
        // The selected state mirrors the login state, so the layout can style the two cases
        // differently.
        holder.btLog.setSelected(isLog);
        holder.btLog.setText(isLog ? R.string.list_pref_log_button_logout : R.string.list_pref_log_button_login);

        // The listener is replaced on every bind, so a recycled footer always calls the handler
        // that matches the current state.
        if (isLog) {
            holder.btLog.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    if (mCb != null) {
                        mCb.onLogout();
                    }

                }
            });
        } else {
            holder.btLog.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    if (mCb != null) {
                        mCb.onLogin();
                    }

                }
            });
        }
        return v;
    }

}
