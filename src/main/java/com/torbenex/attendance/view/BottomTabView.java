package com.torbenex.attendance.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torbenex.attendance.R;

/**
 * One bottom tab: icon above text, both chosen by the tab index (0 home, 1 me).
 */
public class BottomTabView extends LinearLayout {
    private static final int[] ICONS = {R.drawable.icon_tab_home, R.drawable.icon_tab_me};
    private static final String[] TEXTS = {"首页", "我的"};

    private ImageView ivTab;
    private TextView tvTab;

    public BottomTabView(Context context, int tabIndex) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        ivTab = new ImageView(context);
        ivTab.setImageResource(ICONS[tabIndex]);
        tvTab = new TextView(context);
        tvTab.setText(TEXTS[tabIndex]);
        tvTab.setGravity(Gravity.CENTER);
        addView(ivTab);
        addView(tvTab);
    }

    /**
     * Marks the tab as selected or not: text colour and icon opacity.
     */
    public void updateView(boolean selected) {
        setSelected(selected);
        tvTab.setTextColor(ContextCompat.getColor(getContext(), selected ? R.color.color_141619 : R.color.color_tab_normal));
        ivTab.setAlpha(selected ? 1f : 0.4f);
    }
}
