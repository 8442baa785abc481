package tv.dalvorio.dalvorio.utils;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.List;

/**
 * A list adapter whose rows are described by the {@link ViewHolder} classes nested in the
 * subclass: the holder for a row is the one whose {@link ViewType} holds the row's view type, or
 * one without {@link ViewType}, skipping {@link ViewHolder.Ignore} classes. Its {@link SetView}
 * layout is inflated and the holder goes into the row's tag.
 */
public abstract class SimpleBaseAdapter<T> extends BaseAdapter {
    private List<T> mList;

    /**
     * Null empties the adapter.
     */
    public void setList(List<T> list) {
        mList = list;
        notifyDataSetChanged();
    }

    public List<T> getList() {
        return mList;
    }

    @Override
    public int getCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public T getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The position is handed on as it is, so subclasses that shift positions (headers) answer
     * getItem and getItemViewType for it themselves.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = onCreateView(position, parent);
            v.setTag(createHolder(getHolderClass(getItemViewType(position)), v));
            onViewCreated(position, v, parent);
        }
        setupView(position, (ViewHolder) v.getTag(), v);
        return v;
    }

    protected View onCreateView(int position, ViewGroup parent) {
        final SetView sv = getHolderClass(getItemViewType(position)).getAnnotation(SetView.class);
        return LayoutInflater.from(parent.getContext()).inflate(sv.value(), parent, false);
    }

    protected void onViewCreated(int position, View v, ViewGroup parent) {
    }

    protected abstract void setupView(int position, ViewHolder holder, View v);

    /**
     * Runs r on the main thread.
     */
    public void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private Class<?> getHolderClass(int viewType) {
        Class<?> fallback = null;
        for (Class<?> c : getClass().getDeclaredClasses()) {
            if (!ViewHolder.class.isAssignableFrom(c) || c.isAnnotationPresent(ViewHolder.Ignore.class))
                continue;
            final ViewType vt = c.getAnnotation(ViewType.class);
            if (vt == null) {
                fallback = c;
            } else {
                for (int type : vt.value()) {
                    if (type == viewType) return c;
                }
            }
        }
        if (fallback == null)
            throw new IllegalStateException(getClass().getName() + " has no ViewHolder for view type " + viewType);
        return fallback;
    }

    /**
     * A non-static inner holder takes this adapter as its first constructor argument.
     */
    private ViewHolder createHolder(Class<?> holderClass, View v) {
        try {
            final Constructor<?> ctor = holderClass.getDeclaredConstructors()[0];
            ctor.setAccessible(true);
            return (ViewHolder) (Modifier.isStatic(holderClass.getModifiers())
                    ? ctor.newInstance(v) : ctor.newInstance(this, v));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
