package com.torbenex.attendance.data.download;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.torbenex.attendance.TestServers;
import com.torbenex.stub.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    public static byte[] bytes(int n) {
        byte[] data = new byte[n];
        new Random(n).nextBytes(data);
        return data;
    }

    /** Runs the main looper until done, for at most 30 s. */
    public static void await(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean(); Thread.yield()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(getMainLooper()).idle();
        }
    }

    private static Object rangeDownload(String url, String name) {
        final List<Object> result = new ArrayList<>();
        DownloadManager.rangeDownload(url, name, AppConfig.getInstance().getDownloadPath(), null, new DownloadCallback() {
            @Override
            public void onSuccess(File file) {
                result.add(file);
            }

            @Override
            public void onFailed(Exception exception) {
                result.add(exception);
            }
        });
        await(() -> !result.isEmpty());
        return result.get(0);
    }

    /**
     * Every request to this url breaks off after 4 KB, so each of the three 24 KB parts gets 4 KB
     * per try (one try and three retries): the first call stops with 16 KB of each part, the
     * second ends the file from there.
     */
    @Test
    public void rangeDownloadResumesAfterAnInterruption() throws Exception {
        TestServers.start();
        byte[] data = bytes(18 * 4096);
        String url = BackendServer.putFile("range.bin", data) + "?cut=4096";
        File file = new File(AppConfig.getInstance().getDownloadPath(), "range.bin");

        assertTrue(rangeDownload(url, "range.bin") instanceof Exception);
        assertFalse(file.exists());
        assertEquals(file, rangeDownload(url, "range.bin"));
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
    }
}
