/*
 * Lets a RecyclerView drop its adapter and recycle its item views as soon as it leaves the window.
 * Nothing here sets an adapter again when the view is reattached.
 */
package com.mivorio.dev868107.app1064654;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/* RecyclerView that automatically detaches its adapter when it is detached from the window */
public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Runs after the superclass detach. Passing null leaves the view with no adapter, and true
        // removes and recycles the current item views instead of keeping them.
        this.swapAdapter(null, /* removeAndRecycleExistingViews */ true);
    }

}
