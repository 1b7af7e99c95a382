/*
 * A title bar view that inflates a fixed layout into itself and reads its starting title, colours,
 * left and right icons, right text and divider visibility from XML attributes. It then applies
 * each value through the same setters that callers use later. Clicks on the back icon, right icon
 * and right text each arrive through an RxView stream throttled to 500 ms. Those subscriptions are
 * collected in one CompositeDisposable that is disposed when the view leaves the window. The child
 * views are null until init inflates the layout, so every setter depends on the constructor having
 * run first.
 */
package com.torbenex.attendance.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.jakewharton.rxbinding2.view.RxView;
import com.torbenex.attendance.R;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

import java.util.concurrent.TimeUnit;

public class CommonTitleBar extends LinearLayout {

    /**
     * Children found in the inflated layout by init; they stay null until it runs.
     */
    ImageView ivBack;
    TextView tvTitle;
    TextView tvRight;
    ImageView ivRight;
    View divider;

    /**
     * Attribute values read in the constructor; they only seed the setters, and later setter calls
     * do not update them.
     */
    private String mTitle;
    private String mRightText;
    private Drawable mRightDrawable;
    private int mLeftDrawableRes;
    private int mTitleColor;
    private ColorStateList mRightTextColor;

    /**
     * Kept for the default right-text colour and, when it is an Activity, for finishing it from
     * the back button.
     */
    private Context mContext;

    private boolean mRightTextEnabled;

    /**
     * Holds every click subscription made by the listener setters; disposed in
     * onDetachedFromWindow.
     */
    private CompositeDisposable mDisposable;

    /**
     * With null attrs, every attribute below falls back to its default.
     */
    public CommonTitleBar(Context context) {
        this(context, null);
    }

    public CommonTitleBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommonTitleBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Attribute indices within R.styleable.CommonTitleBar
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CommonTitleBar, defStyle, 0);
        // A missing title yields null, which setTitle hides.
        mTitle = ta.getString(R.styleable.CommonTitleBar_ctb_title);
        // Falls back to color_141619 when the attribute is missing.
        mTitleColor = ta.getColor(R.styleable.CommonTitleBar_ctb_title_color, ContextCompat.getColor(context, R.color.color_141619));
        // Falls back to the icon_back_grey resource when no left drawable is given.
        mLeftDrawableRes = ta.getResourceId(R.styleable.CommonTitleBar_ctb_left_drawable, R.drawable.icon_back_grey);

        // Null when the attribute is missing, which makes setRightDrawable hide the right icon.
        mRightDrawable = ta.getDrawable(R.styleable.CommonTitleBar_ctb_right_drawable);

        mRightText = ta.getString(R.styleable.CommonTitleBar_ctb_right_text);
        mRightTextColor = ta.getColorStateList(R.styleable.CommonTitleBar_ctb_right_text_color);
        // The right text is enabled unless the attribute says otherwise.
        mRightTextEnabled = ta.getBoolean(R.styleable.CommonTitleBar_ctb_right_text_enabled, true);

        // Read as a plain int and passed straight to View.setVisibility, so the attribute values
        // must match VISIBLE, INVISIBLE or GONE; defaults to VISIBLE.
        int dividerVisibility = ta.getInt(R.styleable.CommonTitleBar_ctb_divider_visibility, VISIBLE);
        // Recycled before the views exist, which works because every value needed below has
        // already been copied into fields or locals.
        ta.recycle();
        // Inflation must come before the setters below, because each of them dereferences a child
        // view.
        init(context);
        setDividerVisibility(dividerVisibility);
        setTitle(mTitle);
        setTitleColor(mTitleColor);
        setLeftDrawable(mLeftDrawableRes);
        // A null listener installs the default back action: finishing the hosting Activity on
        // click.
        setOnLeftImageClickListener(null);
        setRightDrawable(mRightDrawable);
        setRightTextEnabled(mRightTextEnabled);
        setRightText(mRightText);
        setRightTextColor(mRightTextColor);

    }

    public TextView getTitleView() {
        return tvTitle;
    }

    public void setRightTextColor(ColorStateList colorStateList) {
        // Null (no ctb_right_text_color attribute) falls back to color_141619, the same colour as
        // the default title.
        if (colorStateList == null) {
            tvRight.setTextColor(ContextCompat.getColor(mContext, R.color.color_141619));
        } else {
            tvRight.setTextColor(colorStateList);
        }
    }

    /**
     * set right text color
     *
     * @param color color
     */
    private void setRightTextColor(int color) {
        tvRight.setTextColor(color);
    }

    /**
     * set title color
     *
     * @param color color
     */
    private void setTitleColor(int color) {
        tvTitle.setTextColor(color);
    }

    /**
     * Set the bottom dividing line visibility
     *
     * @param visibility visibility
     */
    public void setDividerVisibility(int visibility) {
        divider.setVisibility(visibility);
    }

    /**
     * Set the text on the right
     *
     * @param text Text
     */
    public void setRightText(String text) {
        tvRight.setText(text);
        // Null or empty text hides the view, but INVISIBLE rather than GONE keeps its space in the
        // row.
        tvRight.setVisibility(TextUtils.isEmpty(text) ? INVISIBLE : VISIBLE);
    }

    /**
     * Set the image on the right
     *
     * @param drawable drawable
     */
    private void setRightDrawable(Drawable drawable) {
        // Null hides the icon and keeps its slot; setImageDrawable is skipped, so the previous
        // image stays set.
        ivRight.setVisibility(drawable == null ? INVISIBLE : VISIBLE);
        if (drawable != null) {
            ivRight.setImageDrawable(drawable);
        }
    }

    /**
     * Sets the drawable of the back button
     *
     * @param resId resId
     */
    private void setLeftDrawable(int resId) {
        ivBack.setImageResource(resId);
    }

    /**
     * init
     *
     * @param context Context
     */
    private void init(Context context) {
        mContext = context;
        mDisposable = new CompositeDisposable();
        // Inflating with this as root attaches the layout's views as children of this LinearLayout
        // and returns this, so the lookups below search this view.
        View rootView = LayoutInflater.from(context).inflate(R.layout.layout_common_title_bar, this);
        ivBack = rootView.findViewById(R.id.iv_back);
        tvTitle = rootView.findViewById(R.id.tv_title);
        ivRight = rootView.findViewById(R.id.iv_right);
        tvRight = rootView.findViewById(R.id.tv_right);
        divider = rootView.findViewById(R.id.view_divider);
    }

    /**
     * Set the title
     *
     * @param title Text
     */
    public void setTitle(String title) {
        // GONE, unlike the right text, so an empty or null title gives up its space.
        tvTitle.setVisibility(TextUtils.isEmpty(title) ? GONE: VISIBLE);
        tvTitle.setText(title);
    }

    /**
     * Set the return button visibility
     *
     * @param visibility visibility
     */
    public void setLeftImageVisibility(int visibility) {
        ivBack.setVisibility(visibility);
    }

    /**
     * Set the return button listen
     *
     * @param clickListener clickListener
     */
    public void setOnLeftImageClickListener(final OnClickListener clickListener) {
        // throttleFirst passes the first click and drops any others for 500 ms: clicks at 0, 200
        // and 600 ms give callbacks at 0 and 600. With a null listener, a click finishes mContext
        // when it is an Activity and otherwise does nothing.
        mDisposable.add(RxView.clicks(ivBack)
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) {
                        if (clickListener != null) {
                            clickListener.onClick(ivBack);
                        } else {
                            if (mContext instanceof Activity) {
                                ((Activity) mContext).finish();
                            }
                        }
                    }
                }));
    }

    /**
     * Set the callback of the image on the right
     *
     * @param clickListener clickListener
     */
    public void setOnRightImageClickListener(final OnClickListener clickListener) {
        // With a null listener, clicks are still consumed but nothing happens.
        mDisposable.add(RxView.clicks(ivRight)
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) throws Exception {
                        if (clickListener != null) {
                            clickListener.onClick(ivRight);
                        }
                    }
                }));
    }

    /**
     * Set the callback of the text on the right
     *
     * @param clickListener clickListener
     */
    public void setOnRightTextClickListener(final OnClickListener clickListener) {
        // Same 500 ms throttle; a click reaches the listener whether or not the text is shown.
        mDisposable.add(RxView.clicks(tvRight)
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) throws Exception {
                        if (clickListener != null) {
                            clickListener.onClick(tvRight);
                        }
                    }
                }));
    }

    /**
     * Set whether the text on the right is available
     *
     * @param enabled enabled
     */
    public void setRightTextEnabled(boolean enabled) {
        // Changes the enabled state only; text and visibility are left as they are.
        tvRight.setEnabled(enabled);
    }

    public void setRightImageVisibility(int visibility) {
        ivRight.setVisibility(visibility);
    }

    public void setRightTextVisibility(int visibility) {
        tvRight.setVisibility(visibility);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Disposing cancels every click stream added by the listener setters.
        if (mDisposable != null) mDisposable.dispose();
    }

}
