/*
 * Two-step consent gate kept in SharedPreferences. A promotional dialog sets one flag when
 * accepted, then a legal-terms dialog sets a second. The caller's confirm action runs only after
 * the legal step is accepted or already recorded. Cancelling either dialog runs the cancel action
 * and stores nothing. clearStats removes both flags so both dialogs appear again.
 */
package tv.dalvorio.dalvorio.ccmisc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;

public class ColaConsentDialogs {
    private static final String YOUKU = "isConsentYouku";
    private static final String YOUKU_LEGAL = "isConsentYoukuLegal";

    public static void clearStats(SharedPreferences sharedPreferences) {
        sharedPreferences.edit().remove(YOUKU).remove(YOUKU_LEGAL).apply();
    }

    public static void showYoukuDialogIfNecessary(final Runnable confirmListener, final Runnable cancelListener,
                                                  final FragmentActivity context, final SharedPreferences sharedPreferences) {
        // If the first flag is unset, the legal dialog is then always shown after acceptance, even
        // if its flag is already set.
        boolean isConsentToYouku = sharedPreferences.getBoolean(YOUKU, false);
        if (!isConsentToYouku) {
            youkuDialog(new Runnable() {
                @Override
                public void run() {
                    youkuLegalDialog(confirmListener, cancelListener, context, sharedPreferences);
                }
            }, cancelListener, context, sharedPreferences);
        } else {
            showYoukuLegalDialogIfNecessary(confirmListener, cancelListener, context, sharedPreferences);
        }
    }

    public static void showYoukuLegalDialogIfNecessary(final Runnable confirmListener, final Runnable cancelListener,
                                                       final FragmentActivity context,
                                                       final SharedPreferences sharedPreferences) {
        boolean isConsentToYoukuLegal = sharedPreferences.getBoolean(YOUKU_LEGAL, false);
        if (!isConsentToYoukuLegal) {
            youkuLegalDialog(confirmListener, cancelListener, context, sharedPreferences);
        } else {
            // confirmListener is run directly on this path, so it must not be null here.
            confirmListener.run();
        }
    }

    public static boolean isConsentToYoukuLegal(SharedPreferences sp) {
        return sp.getBoolean(YOUKU_LEGAL, false);
    }

    public static void youkuDialog(final Runnable confirmListener, final Runnable cancelListener,
                                   Activity context, final SharedPreferences sharedPreferences) {
        final DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // A null SharedPreferences still runs confirmListener but records nothing,
                        // so the dialog appears again next time.
                        if (sharedPreferences != null) {
                            sharedPreferences.edit().putBoolean(YOUKU, true).apply();
                        }

                        if (confirmListener != null) {
                            confirmListener.run();
                        }
                        break;
                    // Other ways of closing the dialog call no button, so neither listener runs.
                    case DialogInterface.BUTTON_NEGATIVE:
                        if (cancelListener != null) {
                            cancelListener.run();
                        }
                        break;
                }
            }
        };

        new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setTitle("让分享更有戏")
                .setMessage("进入可口可乐特效专区，制作并上传视频至优酷专区，即有机会赢取可口可乐台词瓶定制瓶，更有三星Galaxy Gear等你拿！")
                .setPositiveButton("参加", l).setNegativeButton("算了", l).create().show();
    }

    private static void youkuLegalDialog(final Runnable confirmListener, final Runnable cancelListener,
                                         final FragmentActivity context, final SharedPreferences sharedPreferences) {
        // An instance initializer on an anonymous subclass sets both listeners before show. The
        // tag matches the one ColaLegalDialogEventRecorder uses.
        new ColaLegalDialog() {{
            setConfirmListener(new Runnable() {
                @Override
                public void run() {
                    // sharedPreferences is used without a null check here, so this path needs a
                    // non-null value.
                    sharedPreferences.edit().putBoolean(YOUKU_LEGAL, true).apply();

                    if (confirmListener != null) {
                        confirmListener.run();
                    }
                }
            });
            setCancelListener(cancelListener);
        }}.show(context.getSupportFragmentManager(), "colaLegal");
    }
}
