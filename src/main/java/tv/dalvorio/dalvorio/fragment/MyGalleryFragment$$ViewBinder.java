/*
 * Binds the login button of MyGalleryFragment after its parent binder runs, storing it in
 * mBtMyLogin and sending clicks to onLogin. Unbinding clears that field after the parent unbinds.
 */
package tv.dalvorio.dalvorio.fragment;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import tv.dalvorio.dalvorio.R;

public class MyGalleryFragment$$ViewBinder<T extends MyGalleryFragment> extends SubGalleryFragment$$ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, final Object source) {
        super.bind(finder, target, source);

        View view;
        // Fields
        view = (View) finder.findRequiredView(source, R.id.bt_my_login, "field 'mBtMyLogin' and method 'onLogin'");
        target.mBtMyLogin = view;
        // The debouncing listener passes clicks to onLogin through
        // DebouncingOnClickListener.doClick.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onLogin();
            }
        });
    }

    @Override
    public void unbind(T target) {
        super.unbind(target);

        target.mBtMyLogin = null;
    }
}
