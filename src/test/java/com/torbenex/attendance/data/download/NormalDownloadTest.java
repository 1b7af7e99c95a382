/*
 * Tests NormalDownload against BackendServer by blocking on its last emitted item and reading
 * isDownloadCompleted. One test deletes the served file after a first download to show the second
 * call is answered from the recorded file; the other expects a body cut at 5000 of 20000 bytes,
 * and a name leaving the download folder, to throw.
 */
package com.torbenex.attendance.data.download;

import static com.torbenex.attendance.data.download.DownloadManagerTest.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.torbenex.attendance.TestServers;
import com.torbenex.stub.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class NormalDownloadTest {

    private File dir;

    @Before
    public void setUp() {
        // TestServers.start runs before each test; its broker check keeps the broker to a single
        // start per JVM.
        TestServers.start();
        dir = new File(AppConfig.getInstance().getDownloadPath());
    }

    private boolean download(String url, String name) {
        // toBlocking().last() waits for completion and raises a stream error in the test thread,
        // which the assertThrows cases rely on.
        return NormalDownload.getInstance().download(url, name, dir.getPath(), null).toBlocking().last().isDownloadCompleted();
    }

    @Test
    public void downloadsOnceThenReusesTheRecordedFile() throws Exception {
        byte[] data = bytes(20000);
        String url = BackendServer.putFile("normal.jpg", data);
        assertTrue(download(url, "normal.jpg"));
        // gone from the server: only the record can answer now
        assertTrue(new File(BackendServer.fileRoot(), "normal.jpg").delete());
        // The server no longer has the file, so success here can only come from the earlier
        // download's record.
        assertTrue(download(url, "normal.jpg"));
        assertArrayEquals(data, Files.readAllBytes(new File(dir, "normal.jpg").toPath()));
    }

    @Test
    public void failsOnAShortBodyAndOnANameOutsideTheFolder() throws Exception {
        String url = BackendServer.putFile("short.jpg", bytes(20000));
        // The served body stops at 5000 of 20000 bytes, and the short result must be reported as a
        // failure.
        assertThrows(RuntimeException.class, () -> download(url + "?cut=5000", "short.jpg"));
        assertTrue(assertThrows(RuntimeException.class, () -> download(url, "../short.jpg")).getMessage().contains("非法的文件名"));
        // The refused name wrote nothing into the folder above the download path.
        assertFalse(new File(dir.getParentFile(), "short.jpg").exists());
    }
}
