/*
 * Drives a settings list of one header, the preference rows and one footer on top of
 * SimpleHeaderAdapter. The header and footer read the application's current user on every bind.
 * Logged in, the header shows the avatar and nickname and the footer button logs out. Logged out,
 * the header shows defaults and both the header and the button start a login. Every click goes to
 * a single PrefCallback and is ignored when none is set.
 */
package tv.dalvorio.dalvorio.listadapter;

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
import tv.dalvorio.dalvorio.utils.SimpleHeaderAdapter;

public class PrefAdapter extends SimpleHeaderAdapter<PrefAdapter.PrefItem> {
    public interface PrefCallback {
        void onLogin();

        void onLogout();

        void onPrefClicked(PrefItem item);
    }

    /**
     * Rows appear in declaration order because the constructor lists values(); each entry keeps
     * only a string resource id, resolved against the context passed in.
     */
    public enum PrefItem {
        PREF_UPDATE(R.string.list_pref_check_update),
        PREF_VOTE(R.string.list_pref_up_vote),
        PREF_FEEDBACK(R.string.list_pref_feed_back),
        PREF_WELCOME(R.string.list_pref_welcome_page),
        PREF_PRIVACY(R.string.list_pref_privacy_policy);
        private int titleRes;

        PrefItem(int resId) {
            titleRes = resId;
        }

        public String getTitle(Context context) {
            return context.getString(titleRes);
        }
    }

    private final ImageLoader mLoader = new ImageLoader(BaseApplication.getInstance(), R.drawable.ic_avatar_default);
    private PrefCallback mCb;

    public PrefAdapter() {
        setList(Arrays.asList(PrefItem.values()));
    }

    public void setPrefCallback(PrefCallback cb) {
        mCb = cb;
    }

    @Override
    public int getHeaderCount() {
        return 1;
    }

    @Override
    public View getHeaderAt(int headerPosition, View convertView, ViewGroup parent) {
        final AVUser user = BaseApplication.getInstance().getCurrentUser();
        final View view;
        final HeaderHolder holder;
        if (convertView == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_pref_header, parent, false);
            holder = new HeaderHolder(view);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (HeaderHolder) view.getTag();
        }
        if (user == null) {
            holder.ivAvatar.setImageResource(R.drawable.ic_avatar_default);
            holder.tvUsername.setText(R.string.list_pref_user_name_default);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCb != null) {
                        mCb.onLogin();
                    }
                }
            });
        } else {
            mLoader.load(user.getString(AVConst.getPropUserAvatar()), holder.ivAvatar);
            holder.tvUsername.setText(user.getString(AVConst.getPropUserNickname()));
            view.setOnClickListener(null);
        }
        return view;
    }

    @Override
    public int getFooterCount() {
        return 1;
    }

    @Override
    public View getFooterAt(int footerPosition, View convertView, ViewGroup parent) {
        View vw;
        FooterHolder holder;
        // Read on every bind, so the button follows the login state each time the list redraws.
        boolean isLogged = (BaseApplication.getInstance().getCurrentUser() != null);
        if (convertView == null) {
            vw = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_pref_footer, parent, false);
            holder = new FooterHolder(vw);
            vw.setTag(holder);
        } else {
            vw = convertView;
            holder = (FooterHolder) vw.getTag();
        }
        // Selected state lets the button's drawable style logout apart from login.
        holder.btLog.setSelected(isLogged);
        holder.btLog.setText(isLogged ? R.string.list_pref_log_button_logout : R.string.list_pref_log_button_login);
        // The listener is replaced on every bind so a reused footer never fires the action of the
        // former state.
        if (isLogged) {
            holder.btLog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCb != null) {
                        mCb.onLogout();
                    }
                }
            });
        } else {
            holder.btLog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCb != null) {
                        mCb.onLogin();
                    }
                }
            });
        }
        return vw;
    }

    @Override
    protected View onCreateView(int position, ViewGroup parent) {
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.list_pref_row, parent, false);
    }

    private static class ViewHolder extends tv.dalvorio.dalvorio.utils.ViewHolder{
        protected ViewHolder(View v) {
            super(v);
        }
        @tv.dalvorio.dalvorio.utils.ViewHolder.Inject(android.R.id.title)
        private TextView tvTitle;
    }

    @tv.dalvorio.dalvorio.utils.ViewHolder.Ignore
    private static class HeaderHolder extends tv.dalvorio.dalvorio.utils.ViewHolder {
        protected HeaderHolder(View v) {
            super(v);
        }
        @tv.dalvorio.dalvorio.utils.ViewHolder.Inject(R.id.list_pref_avatar)
        private ImageView ivAvatar;
        @tv.dalvorio.dalvorio.utils.ViewHolder.Inject(R.id.list_pref_user_name)
        private TextView tvUsername;
    }

    @tv.dalvorio.dalvorio.utils.ViewHolder.Ignore
    private static class FooterHolder extends tv.dalvorio.dalvorio.utils.ViewHolder {
        protected FooterHolder(View v) {
            super(v);
        }
        @tv.dalvorio.dalvorio.utils.ViewHolder.Inject(R.id.list_pref_log_button)
        private TextView btLog;

    }

    @Override
    protected void setupView(int position, tv.dalvorio.dalvorio.utils.ViewHolder h, View v) {
        ViewHolder holder = (ViewHolder) h;
        final PrefItem item = getItem(position);
        holder.tvTitle.setText(item.getTitle(v.getContext()));
        // The listener sits on the row's root view and passes the enum item, not the position, to
        // the callback.
        holder.getRootView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCb != null) {
                    mCb.onPrefClicked(item);
                }
            }
        });
    }
}
