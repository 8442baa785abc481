/*
 * Dialog fragment that shows legal terms from a raw HTML resource in a WebView, with confirm and
 * cancel buttons that run optional actions. Chainable setters store those actions, which must be
 * set before a button is pressed. The dialog is sized to fill the screen less a 20dp margin on
 * each side and the status bar height.
 */
package tv.dalvorio.dalvorio.ccmisc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;

import tv.dalvorio.dalvorio.utils.WindowUtils;

public class ColaLegalDialog extends DialogFragment {
    private Runnable mConfirmListener;
    private Runnable mCancelListener;

    public ColaLegalDialog setConfirmListener(Runnable l) {
        mConfirmListener = l;
        return this;
    }

    public ColaLegalDialog setCancelListener(Runnable l) {
        mCancelListener = l;
        return this;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        WebView wv = new WebView(getActivity());
        wv.loadUrl("file:///android_res/raw/cocacola_legal.html");
        wv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        wv.setBackgroundColor(Color.WHITE);
        builder.setView(wv);

        // Only the two buttons are handled; other values of which do nothing.
        DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        if (mConfirmListener != null) {
                            mConfirmListener.run();
                        }
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        if (mCancelListener != null) {
                            mCancelListener.run();
                        }
                        break;
                }
            }
        };

        builder.setPositiveButton("确定", l).setNegativeButton("取消", l);
        final AlertDialog ad = builder.create();
        // Title removal is requested on the window before the dialog is shown.
        ad.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // 20dp in pixels. At density 2 with a 1080px wide screen: margin 40, width 1000.
        final int margin = (int) (getActivity().getResources().getDisplayMetrics().density * 20f);
        final int dialogWidth = getActivity().getResources().getDisplayMetrics().widthPixels - margin * 2;
        final int dialogHeight = getActivity().getResources().getDisplayMetrics().heightPixels -
                WindowUtils.getStatusBarHeight(getActivity()) - margin * 2;
        // Sizes are computed now but applied in onShow, once the dialog window is showing.
        ad.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                ad.getWindow().setLayout(dialogWidth, dialogHeight);
            }
        });

        return ad;
    }
}
