/*
 * TextView that swaps a plain colour background from its layout for a GradientDrawable of the same
 * colour with 4 dp corners.
 */
package com.torbenex.lib_common.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.torbenex.lib_common.utils.DensityUtil;

/**
 * 圆角背景的TextView：布局中的纯色背景换成同色的圆角背景
 */
public class RoundedTextView extends TextView {

    public RoundedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only a ColorDrawable is replaced; image, selector or shape backgrounds stay as they are.
        if (getBackground() instanceof ColorDrawable) {
            GradientDrawable background = new GradientDrawable();
            background.setColor(((ColorDrawable) getBackground()).getColor());
            // The radius is given in pixels, so 4 dp becomes 8 px at density 2.
            background.setCornerRadius(DensityUtil.dip2px(context, 4));
            setBackground(background);
        }
    }
}
