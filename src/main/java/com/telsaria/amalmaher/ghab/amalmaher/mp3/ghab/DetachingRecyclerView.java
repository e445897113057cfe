/*
 * Subclass of RecyclerView whose three constructors only forward their arguments to the
 * superclass. Its one added behaviour runs after the normal detach: it swaps in a null adapter
 * with `removeAndRecycleExistingViews` set to true, so the existing item views are recycled as
 * well.
 */
package com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab;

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

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drop the adapter when the RecyclerView is itself removed from its window
        swapAdapter(null, true);
    }

}
