/*
 * A LinearLayout that, on its first draw, records the largest bitmap width and height the hardware
 * canvas accepts into TextureLimits and then stops drawing itself. Both constructors switch
 * drawing on, since a layout may otherwise skip onDraw.
 */
package com.mivorio.dev455392.app946063;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Only an accelerated canvas is read, and only on API 14 and later, where these getters
        // exist; a software canvas leaves TextureLimits unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
            TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
            TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
        }
        // Drawing is turned off after the first pass whether or not the limits were read, so a
        // software first draw is never retried.
        setWillNotDraw(true);
    }
}
