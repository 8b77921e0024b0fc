package cn.jpush.android.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import cn.jiguang.StubServer;
import cn.jiguang.net.HttpResponse;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpDownloaderTest {
    @Rule
    public final StubServer server = new StubServer();

    @Test
    public void getWithRetryReturnsTheFileOrTheLast404() throws Exception {
        Files.write(new File(server.dir, "page.txt").toPath(), "hello".getBytes("UTF-8"));
        HttpResponse found = HttpDownloader.getWithRetry(server.url("/page.txt"), 3, 200);
        assertEquals(200, found.getResponseCode());
        assertArrayEquals("hello".getBytes("UTF-8"), found.getResponseBody());

        assertEquals(404, HttpDownloader.getWithRetry(server.url("/missing.txt"), 3, 200).getResponseCode());
    }

    @Test
    public void downloadBytesReturnsTheExactBytes() throws Exception {
        byte[] data = new byte[3000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        Files.write(new File(server.dir, "data.bin").toPath(), data);
        assertArrayEquals(data, HttpDownloader.downloadBytes(server.url("/data.bin"), 3, 200, 0));
    }
}
