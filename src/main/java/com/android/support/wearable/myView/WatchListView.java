/*
 * Wraps RecyclerView so list code deals with its own adapter and holder types. The framework's
 * bind call on the adapter casts each holder to WatchListView.ViewHolder and passes it to the
 * abstract bind that subclasses implement.
 */
package com.android.support.wearable.myView;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/** RecyclerView for the watch app lists, with the adapter and holder types they bind. */
public class WatchListView extends RecyclerView {

    /**
     * Callback that receives the tapped item's view and its adapter position.
     */
    public interface ClickListener {
        void onItemClick(View view, int position);
    }

    public WatchListView(Context context) {
        super(context);
    }

    public WatchListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WatchListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Adapter whose subclasses bind WatchListView.ViewHolder, the holders they create. */
    public abstract static class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public abstract void onBindViewHolder(WatchListView.ViewHolder holder, int position);

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast throws ClassCastException if onCreateViewHolder returned a holder that is
            // not a WatchListView.ViewHolder.
            onBindViewHolder((WatchListView.ViewHolder) holder, position);
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
