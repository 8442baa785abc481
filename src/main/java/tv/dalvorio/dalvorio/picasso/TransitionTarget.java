/*
 * Picasso Target that puts a loaded bitmap, an error drawable or a placeholder into an ImageView,
 * fading in unless a transition is already shown. getInstanceFor hands out one target per view,
 * cached in a static WeakHashMap. Each target holds its view only weakly, so the map entry does
 * not keep its own key alive, and every callback first checks that the view still exists.
 */
package tv.dalvorio.dalvorio.picasso;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import tv.dalvorio.dalvorio.utils.ImageUtils;

public class TransitionTarget implements Target {
    private static final Map<ImageView, TransitionTarget> sInstanceMap = new WeakHashMap<>();

    /**
     * Returns the cached target for iv or creates and stores one, so repeated calls for the same
     * view give the same instance.
     */
    public static TransitionTarget getInstanceFor(final ImageView iv) {
        TransitionTarget target = sInstanceMap.get(iv);
        if (target == null) {
            sInstanceMap.put(iv, target = new TransitionTarget(iv));
        }

        return target;
    }

    private final Reference<ImageView> ivRef;

    private TransitionTarget(final ImageView iv) {
        ivRef = new WeakReference<>(iv);
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        ImageView iv = ivRef.get();
        if (iv != null) {
            Drawable d = iv.getDrawable();
            // Only the branch below sets a TransitionBitmapDrawable, so an image this path placed
            // earlier, or a TransitionDrawable already showing, is replaced without a second fade.
            if (d != null && (d instanceof TransitionDrawable
                    || d instanceof TransitionBitmapDrawable)) {
                iv.setImageDrawable(new TransitionBitmapDrawable(iv.getResources(), bitmap));
            } else {
                ImageUtils.setImageBitmapWithFade(iv, bitmap);
            }
        }
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        // A null error drawable leaves the view as it is.
        if (errorDrawable != null) {
            ImageView iv = ivRef.get();
            if (iv != null) {
                ImageUtils.setImageDrawableWithFade(iv, errorDrawable);
            }
        }
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
        ImageView iv = ivRef.get();
        if (iv != null) {
            iv.setImageDrawable(placeHolderDrawable);
        }
    }

    private static class TransitionBitmapDrawable extends BitmapDrawable {

        private TransitionBitmapDrawable(final Resources res, final Bitmap bitmap) {
            super(res, bitmap);
        }
    }
}
