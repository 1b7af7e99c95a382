/*
 * Checks that PreDownloadManager merges two requests for one url: both callbacks must get the same
 * file, on the main looper, while BackendServer logs only one request for it. The request count is
 * read by reflection from the BackendServer class held by the system class loader, which is the
 * copy the running server writes to.
 */
package com.torbenex.attendance.data.download.pre;

import static com.torbenex.attendance.data.download.DownloadManagerTest.await;
import static com.torbenex.attendance.data.download.DownloadManagerTest.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Looper;

import com.torbenex.attendance.TestServers;
import com.torbenex.attendance.data.download.AppConfig;
import com.torbenex.attendance.data.download.DownloadCallback;
import com.torbenex.stub.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PreDownloadManagerTest {

    /** Requests for the file in the stand-in's log, kept in the system class loader's copy of it. */
    private static long requests(String name) throws Exception {
        // Loading by name through the system class loader reaches the copy outside the Robolectric
        // sandbox; its FILE_REQUESTS list is read reflectively and entries mentioning the name are
        // counted.
        return ((List<?>) Class.forName(BackendServer.class.getName(), true, ClassLoader.getSystemClassLoader())
                .getField("FILE_REQUESTS").get(null)).stream().filter(r -> r.toString().contains(name)).count();
    }

    @Test
    public void twoCallersOfOneUrlShareOneDownload() throws Exception {
        TestServers.start();
        byte[] data = bytes(40000);
        String url = BackendServer.putFile("shared.jpg", data);
        final List<File> results = new ArrayList<>();
        DownloadCallback callback = new DownloadCallback() {
            @Override
            public void onSuccess(File file) {
                // null off the main thread
                results.add(Looper.myLooper() == Looper.getMainLooper() ? file : null);
            }

            @Override
            public void onFailed(Exception exception) {
                results.add(null);
            }
        };
        PreDownloadBean bean = new PreDownloadBean(url, AppConfig.getInstance().getDownloadPath(), "shared.jpg");
        // The same bean is passed twice before anything is idled, so the second call arrives while
        // the first is still pending.
        PreDownloadManager.getDownload(null, bean, callback);
        PreDownloadManager.getDownload(null, bean, callback);
        await(() -> results.size() == 2);
        // Both callbacks received the same file, and it holds the 40000 bytes served.
        assertEquals(results.get(0), results.get(1));
        assertArrayEquals(data, Files.readAllBytes(results.get(0).toPath()));
        // Only one request for the file reached the server.
        assertEquals(1, requests("/files/shared.jpg"));
    }
}
