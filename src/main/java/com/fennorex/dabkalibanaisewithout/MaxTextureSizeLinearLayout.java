package com.fennorex.dabkalibanaisewithout;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that updates TextureLimits.maxWidth and TextureLimits.maxHeight with the values
 * reported by a hardware-accelerated canvas on the first draw. These will be the maximum width and
 * height Bitmap objects the GPU can support. Use in a layout.
 */
public class MaxTextureSizeLinearLayout extends LinearLayout {
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // LinearLayout normally skips onDraw; clearing the flag lets the first draw read the
        // canvas limits.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Below ICE_CREAM_SANDWICH or on a software canvas, TextureLimits keeps its earlier
        // values.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
                && canvas.isHardwareAccelerated()) {
            TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
            TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
        }
        // Set after the first draw even when nothing was recorded, so the limits are read at most
        // once per view.
        setWillNotDraw(true);
    }
}
