/*
 * A RecyclerView whose only added behaviour is to drop its adapter whenever the view leaves the
 * window.
 */
package com.mivorio.dev455392.app946063;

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
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true with the null adapter has the current item views removed and recycled
        // instead of kept, so the old adapter is no longer held.
        swapAdapter(null, true);
    }
}
