/*
 * Writes an 8x8 PNG into the app cache and loads it into ImageViews through ImageLoader's
 * singleton, polling the main looper until a drawable appears. Three cases run in order. A file
 * path loads. An empty url leaves the view's existing drawable in place. A missing file with a
 * placeholder path still ends with a drawable.
 */
package com.torbenex.lib_common.utils;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * ImageLoader through Glide: loads run on Glide's threads and land on the (paused) main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {

    @Test
    public void loadsFileKeepsViewForEmptyUrlAndFallsBackToPlaceholderUrl() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File face = new File(dir, "face.png");
        try (FileOutputStream out = new FileOutputStream(face)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageView view = imageView();
        ImageLoader.getInstance().loadImage(view, face.getPath());
        Drawable shown = awaitDrawable(view);

        ImageLoader.getInstance().loadImage(view, "");
        shadowOf(Looper.getMainLooper()).idle();
        // assertSame rather than a null check: the very drawable loaded before must still be the
        // one shown.
        assertSame(shown, view.getDrawable());

        // The first url fails; the placeholder url is loaded instead.
        ImageView fallback = imageView();
        ImageLoader.getInstance().loadImage(fallback, new File(dir, "missing.png").getPath(), face.getPath());
        awaitDrawable(fallback);
    }

    private static ImageView imageView() {
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        // Fixed 40x40 layout params give Glide a target size without a layout pass, which this
        // test never runs.
        view.setLayoutParams(new ViewGroup.LayoutParams(40, 40));
        return view;
    }

    private static Drawable awaitDrawable(ImageView view) throws InterruptedException {
        // Polls up to 500 rounds of 10 ms, about five seconds. The decode runs on Glide's threads,
        // and only its posted result is delivered by idling the main looper.
        for (int i = 0; i < 500 && view.getDrawable() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(view.getDrawable());
        return view.getDrawable();
    }
}
