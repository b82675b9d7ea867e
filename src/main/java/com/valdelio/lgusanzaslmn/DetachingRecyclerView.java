/*
 * A RecyclerView whose only added behaviour is in onDetachedFromWindow; the three constructors
 * just forward to the matching RecyclerView constructors.
 */
package com.valdelio.lgusanzaslmn;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView that drops its adapter when it is detached from the window.
 */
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
        // Runs after the superclass detach; passing true makes RecyclerView remove and recycle the
        // views already laid out instead of keeping them.
        swapAdapter(null, true);
    }
}
