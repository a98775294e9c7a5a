/*
 * A RecyclerView that drops its adapter each time it is detached from the window, so a detached
 * list keeps no adapter or item views.
 */
package com.elsaria.mashup.Nunavut_Culture;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the current item views; an adapter must be set again
        // if the view is reattached.
        swapAdapter(null, true);
    }
}
