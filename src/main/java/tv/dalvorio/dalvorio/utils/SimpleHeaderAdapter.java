/*
 * Puts optional header rows before and footer rows after the rows of SimpleBaseAdapter, with
 * positions laid out as headers, then wrapped rows, then footers. Each position-based method
 * splits a position into one of these three ranges and turns it into a local index. Subclasses
 * override the count, view, item and id hooks, whose defaults give no headers or footers. Each
 * header and footer gets its own view type, numbered after the wrapped adapter's types.
 */
package tv.dalvorio.dalvorio.utils;

import android.view.View;
import android.view.ViewGroup;

public abstract class SimpleHeaderAdapter<T> extends SimpleBaseAdapter<T> {
    public int getHeaderCount() {
        return 0;
    }

    public int getFooterCount() {
        return 0;
    }

    protected int getHeaderId(int headerPosition) {
        return headerPosition;
    }

    protected int getFooterId(int footerPosition) {
        return footerPosition;
    }

    public View getHeaderAt(int headerPosition, View convertView, ViewGroup parent) {
        return null;
    }

    public View getFooterAt(int footerPosition, View convertView, ViewGroup parent) {
        return null;
    }

    public T getHeaderItemAt(int headerPosition) {
        return null;
    }

    public T getFooterItemAt(int footerPosition) {
        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final int headerCount = getHeaderCount();
        final int wrappedCount = getWrappedCount();
        View v;
        if (position < headerCount) {
            v = getHeaderAt(position, convertView, parent);
        } else if (position >= headerCount + wrappedCount) {
            // With 2 headers and 5 wrapped rows, position 8 becomes footer index 1.
            final int footerPosition = (position - headerCount - wrappedCount);
            v = getFooterAt(footerPosition, convertView, parent);
        } else {
            v = super.getView(position, convertView, parent);
        }

        return v;
    }

    @Override
    public int getCount() {
        // This total must match the ranges the other methods split on, so subclasses change the
        // counts only through the count hooks.
        return getWrappedCount() + getHeaderCount() + getFooterCount();
    }

    private int getWrappedCount() {
        return super.getCount();
    }

    @Override
    public long getItemId(int position) {
        final int headerCount = getHeaderCount();
        final int wrappedCount = getWrappedCount();
        return position < headerCount ? getHeaderId(position) : position < headerCount + wrappedCount
                ? super.getItemId(position - headerCount) : getFooterId(position - headerCount - wrappedCount);
    }

    @Override
    public T getItem(int position) {
        final int headerCount = getHeaderCount();
        final int wrappedCount = getWrappedCount();
        return position < headerCount ? getHeaderItemAt(position) : position < headerCount + wrappedCount
                ? super.getItem(position - headerCount) : getFooterItemAt(position - headerCount - wrappedCount);
    }

    @Override
    public int getViewTypeCount() {
        // One extra type per header and per footer keeps a recycled header or footer view from
        // being handed to a different row.
        return super.getViewTypeCount() + getHeaderCount() + getFooterCount();
    }

    @Override
    public int getItemViewType(int position) {
        final int headerCount = getHeaderCount();
        final int wrappedCount = getWrappedCount();
        // With 2 base types, 1 header and 3 wrapped rows, header position 0 gets type 2, and
        // footer positions 4 and 5 get 2+4-3=3 and 4. Footers therefore follow the header types,
        // and the largest type stays below getViewTypeCount().
        return position < headerCount ? super.getViewTypeCount() + position
                : position < headerCount + wrappedCount ? super.getItemViewType(position - headerCount)
                : super.getViewTypeCount() + position - wrappedCount;
    }
}
