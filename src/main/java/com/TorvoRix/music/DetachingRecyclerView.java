/*
 * A RecyclerView that lets go of its adapter each time it leaves the window, instead of keeping
 * the adapter and its views until the view itself is discarded.
 */
package com.TorvoRix.music;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(final Context context) {
        super(context);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet set) {
        super(context, set);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet set, final int defStyle) {
        super(context, set, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The superclass detach runs first; after a reattach nothing is shown until an adapter is
        // set again.
        super.onDetachedFromWindow();

        swapAdapter(null, true); // drop the adapter and recycle its views
    }
}
