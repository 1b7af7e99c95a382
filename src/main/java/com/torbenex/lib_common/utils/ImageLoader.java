/*
 * Wraps Glide behind a lazily created singleton so screens can load URLs or resources into
 * ImageViews and view backgrounds. The singleton reads the application context from ConstantUtils
 * once, so ConstantUtils.init must run before the first getInstance; every request is started with
 * that context, so its lifetime follows the application rather than any screen. Each public method
 * checks the context, builds RequestOptions for its case and targets either the ImageView directly
 * or a SimpleTarget that applies the result itself.
 */
package com.torbenex.lib_common.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

import jp.wasabeef.glide.transformations.BlurTransformation;
import jp.wasabeef.glide.transformations.ColorFilterTransformation;

public class ImageLoader {
    private Context context;
    /**
     * volatile so the double-checked creation in getInstance publishes a fully built instance to
     * other threads.
     */
    private volatile static ImageLoader mSingleton;

    private ImageLoader() {
        this.context = ConstantUtils.getAppContext();
    }

    public static ImageLoader getInstance() {
        if (mSingleton == null) {
            synchronized (ImageLoader.class) {
                // Checked again under the lock so two threads racing past the first check build
                // only one instance.
                if (mSingleton == null) {
                    mSingleton = new ImageLoader();
                }
            }

        }
        return mSingleton;
    }

    public void loadImage(ImageView imageView, String url) {
        // An empty URL returns before any request, so the view keeps whatever it showed before.
        if (context == null || TextUtils.isEmpty(url)) {
            return;
        }

        Glide.with(context)
                .load(url)
                .apply(new RequestOptions())
                .into(imageView);
    }

    public void loadImage(ImageView imageView, String url, String placeholderUrl) {
        if (context == null) {
            return;
        }
        // An empty URL goes straight to placeholderUrl; if that is empty too, nothing is loaded.
        if (TextUtils.isEmpty(url)) {
            loadImage(imageView, placeholderUrl);
        } else {
            Glide.with(context)
                    .load(url)
                    .apply(new RequestOptions())
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // Falls back through the two-argument overload, which has no fallback
                            // of its own, so this cannot loop. Returning false lets Glide still
                            // handle the failure on the target.
                            // Glide refuses a new load into the target inside its own callback: post it.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    loadImage(imageView, placeholderUrl);
                                }
                            });
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // Returning false lets Glide put the drawable into the view as usual.
                            return false;
                        }
                    })
                    .into(imageView);
        }
    }

    public void loadImage(ImageView imageView, String url, RequestListener<Drawable> requestListener) {
        if (context == null || TextUtils.isEmpty(url)) {
            return;
        }

        // The caller's listener decides: returning true from either callback stops Glide from
        // updating the view.
        Glide.with(context)
                .load(url)
                .apply(new RequestOptions())
                .listener(requestListener)
                .into(imageView);
    }

    public void loadImage(ImageView imageView, String url, int placeholderResId) {
        if (context == null) {
            return;
        }

        // No empty-URL check here; the placeholder resource shows while the request runs.
        Glide.with(context)
                .load(url)
                .apply(new RequestOptions().placeholder(placeholderResId))
                .into(imageView);
    }

    public void loadImageInbackGround(View view, String url) {
        if (context == null) {
            return;
        }
        // SimpleTarget without a size requests the original image size, and the drawable becomes
        // the view's background rather than its image content.
        Glide.with(context)
                .load(url)
                .into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        view.setBackground(resource);
                    }
                });
    }

    public void loadImageInbackGround(View view, String url, int emptyResId) {
        if (context == null) {
            return;
        }
        Glide.with(context)
                .load(url)
                .apply(new RequestOptions().placeholder(emptyResId))
                .into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        view.setBackground(resource);
                    }
                });
    }


    public void loadImageInbackGroundWithBlur(View view, String url, int emptyResId) {
        if (context == null) {
            return;
        }
        // Overlays the library color resource on the image through ColorFilterTransformation
        // before it becomes the background.
        Glide.with(context)
                .load(url)
                .apply(RequestOptions.bitmapTransform(new ColorFilterTransformation(ContextCompat.getColor(context, com.torbenex.lib_common.R.color.color_26000000))).placeholder(emptyResId))
                .into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        view.setBackground(resource);
                    }
                });
    }

    public void loadImageWithBlurAndRound(ImageView imageView, int imageResId, int blurRadius, int roundCorners) {
        if (context == null) {
            return;
        }
        // MultiTransformation applies its parts in order, so the image is blurred first and the
        // corners are cut from the blurred result.
        Glide.with(context)
                .load(imageResId)
                .apply(RequestOptions.bitmapTransform(new MultiTransformation<Bitmap>(new BlurTransformation(blurRadius),
                        new RoundedCorners(roundCorners))))
                .into(imageView);
    }

    public void loadEqualProportionImage(ImageView imageView, String imageUrl, int imageViewWidth) {
        if (context == null) {
            return;
        }
        // fitCenter keeps the aspect ratio, memory caching stays on and the disk cache holds the
        // decoded, transformed result.
        RequestOptions requestOptions = new RequestOptions()
                .fitCenter()
                .skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE);

        Glide.with(context)
                .asBitmap()
                .load(imageUrl)
                .apply(requestOptions)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        // Needs the view to have layout params already; the height follows the
                        // bitmap's ratio, e.g. width 1080 for an 800x600 bitmap gives 1080 * 0.75
                        // = 810.
                        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                        layoutParams.width = imageViewWidth;
                        layoutParams.height = (int) (layoutParams.width * ((float) resource.getHeight() / resource.getWidth()));
                        imageView.setLayoutParams(layoutParams);
                        imageView.setImageBitmap(resource);
                    }
                });

    }


}
