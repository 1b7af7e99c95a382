/*
 * Checks DownloadImageUtil.downloadImageList against BackendServer with four (name, url) pairs
 * handled one after another, using await and bytes from DownloadManagerTest. The callback records
 * each report as "kind files/exceptions" and keeps the last lists it got, so the test reads both
 * the sequence of reports and the final outcome.
 */
package com.torbenex.attendance.data.download;

import static com.torbenex.attendance.data.download.DownloadManagerTest.await;
import static com.torbenex.attendance.data.download.DownloadManagerTest.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.util.Pair;

import com.torbenex.attendance.TestServers;
import com.torbenex.stub.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadImageUtilTest {

    private final List<String> reports = new ArrayList<>();
    /**
     * files and exceptions hold the lists from the latest report only, overwritten on each
     * callback.
     */
    private List<File> files;
    private List<Exception> exceptions;

    private final DownloadImageListCallBack callBack = new DownloadImageListCallBack() {
        @Override
        public void onDownLoadSuccess(List<File> files) {
            report("ok", files, new ArrayList<Exception>());
        }

        @Override
        public void onDownLoadFailed(List<File> files, List<Exception> exceptions) {
            report("failed", files, exceptions);
        }
    };

    /**
     * Builds strings such as "failed 2/2": the kind, the number of files so far and the number of
     * exceptions so far.
     */
    private void report(String kind, List<File> files, List<Exception> exceptions) {
        reports.add(kind + " " + files.size() + "/" + exceptions.size());
        this.files = files;
        this.exceptions = exceptions;
    }

    /**
     * A cached file, a name leaving the folder, an empty cached file fetched again and a url the
     * server lacks: a report after each, failures once one has failed.
     */
    @Test
    public void reportsAfterEveryItem() throws Exception {
        TestServers.start();
        String dir = AppConfig.getInstance().getDownloadPath();
        new File(dir).mkdirs();
        Files.write(new File(dir, "cached.jpg").toPath(), bytes(10));
        new File(dir, "empty.jpg").createNewFile();
        byte[] data = bytes(3000);
        String url = BackendServer.putFile("face.jpg", data);

        new DownloadImageUtil().downloadImageList(Arrays.asList(Pair.create("cached", url), Pair.create("../up", url),
                Pair.create("empty", url), Pair.create("missing", url + ".none")), callBack);
        // One report per pair, so four once the missing url has been tried.
        await(() -> reports.size() == 4);
        // cached.jpg already holds 10 bytes, so it counts as done without a request: one file, no
        // exception.
        assertEquals("ok 1/0", reports.get(0));
        // The "../up" name is refused; from then on every report is "failed", and the last one,
        // "failed 2/2", holds two files (cached and empty) and two errors.
        assertEquals("failed 1/1", reports.get(1));
        assertEquals("failed 2/2", reports.get(3));
        // The second file is empty.jpg, which was zero bytes and is now filled with the 3000 bytes
        // served.
        assertArrayEquals(data, Files.readAllBytes(files.get(1).toPath()));
        assertEquals("非法的文件名：../up.jpg", exceptions.get(0).getMessage());

        // No await follows, so a null list must be reported before downloadImageList returns.
        new DownloadImageUtil().downloadImageList(null, callBack);
        assertEquals("urls 不可为空", exceptions.get(0).getMessage());
    }
}
