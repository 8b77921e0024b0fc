/*
 * Tests HttpDownloader against two servers. The stub server serves files from its directory. A raw
 * loopback socket can stall the first connections or answer with 404, and it counts the
 * connections it accepts. The count shows how many attempts getWithRetry and downloadBytes make.
 * Calls that might hang run inside within, which fails the test after a set number of seconds.
 */
package cn.jpush.android.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.jiguang.StubServer;
import cn.jiguang.net.HttpResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpDownloaderTest {
    @Rule
    public final StubServer server = new StubServer();

    private ServerSocket socket;
    /**
     * Every connection accepted, stalled or answered, is kept here so the tests can count attempts
     * and the teardown can close them.
     */
    private final List<Socket> connections = new ArrayList<>();

    /** Accepts connections on 127.0.0.1; leaves the first `stalled` unanswered and answers the rest with body, or 404 when it is null. */
    private String serve(final int stalled, final byte[] body) throws Exception {
        // Port 0 picks a free port and the backlog is 50. Binding to the loopback address keeps
        // the server reachable only from this machine.
        socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    Socket connection = socket.accept();
                    // The list is shared with the test thread, which reads its size and closes its
                    // sockets.
                    synchronized (connections) {
                        connections.add(connection);
                    }
                    // A stalled connection is accepted but never read or answered. It stays open,
                    // so the client waits until it gives up.
                    if (connections.size() <= stalled) {
                        continue;
                    }
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(connection.getInputStream(), StandardCharsets.ISO_8859_1));
                    // Reads the request head up to the blank line that ends it, so the reply goes
                    // out only after the whole request has arrived.
                    while (!in.readLine().isEmpty()) {
                        // the request's head
                    }
                    byte[] content = body == null ? new byte[0] : body;
                    OutputStream out = connection.getOutputStream();
                    // The reply sets Content-Length and Connection: close, so the client knows
                    // where the body ends and does not reuse the socket. A null body gives a 404
                    // with an empty body.
                    out.write(((body == null ? "HTTP/1.1 404 Not Found" : "HTTP/1.1 200 OK") + "\r\nContent-Length: "
                            + content.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    out.write(content);
                    connection.close();
                }
            } catch (Exception closed) {
                // the test is over
            }
        });
        // As a daemon, the accept loop cannot keep the JVM alive; closing the socket in the
        // teardown makes accept throw, which ends the loop.
        thread.setDaemon(true);
        thread.start();
        return "http://127.0.0.1:" + socket.getLocalPort() + "/file";
    }

    @After
    public void closeSocket() throws Exception {
        if (socket != null) {
            socket.close();
        }
        // Closing the stalled connections as well frees any client read still blocked on them.
        for (Socket connection : connections) {
            connection.close();
        }
    }

    @Test
    public void getWithRetryReturnsTheFileOrTheLast404AfterTheGivenRetries() throws Exception {
        Files.write(new File(server.dir, "page.txt").toPath(), "hello".getBytes("UTF-8"));
        // The same arguments are used against the 404 server below, with 1 in place of 3, and that
        // server then counts 2 connections.
        HttpResponse found = HttpDownloader.getWithRetry(server.url("/page.txt"), 3, 200);
        assertEquals(200, found.getResponseCode());
        assertArrayEquals("hello".getBytes("UTF-8"), found.getResponseBody());

        // A server that always returns 404, with the second argument at 1, takes 2 connections:
        // one try and one retry. The last 404 is returned, not null.
        assertEquals(404, HttpDownloader.getWithRetry(serve(0, null), 1, 200).getResponseCode());
        assertEquals(2, connections.size());
    }

    @Test
    public void downloadBytesReturnsTheExactBytes() throws Exception {
        // Byte values run from 0 through 255 and wrap around, so every byte value appears, and any
        // lost or re-encoded byte shows up in the array comparison.
        byte[] data = new byte[3000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        Files.write(new File(server.dir, "data.bin").toPath(), data);
        assertArrayEquals(data, HttpDownloader.downloadBytes(server.url("/data.bin"), 3, 200, 0));
    }

    @Test
    public void downloadBytesTriesAsOftenAsItIsTold() throws Exception {
        final String url = serve(0, null);
        // four rounds of one try and one retry
        assertNull(within(10, () -> HttpDownloader.downloadBytes(url, 1, 200, 0)));
        // 4 × (1 + 1) = 8 connections to the 404 server, after which downloadBytes returns null.
        assertEquals(8, connections.size());
    }

    @Test
    public void downloadBytesGivesUpOnAStalledConnectionAndRetries() throws Exception {
        final byte[] data = "after the stall".getBytes(StandardCharsets.UTF_8);
        // The first connection stalls, so the data can only come from a later attempt. The test
        // passes only if downloadBytes stops waiting on the stalled socket and tries again.
        final String url = serve(1, data);
        assertArrayEquals(data, within(20, () -> HttpDownloader.downloadBytes(url, 1, 200, 0)));
    }

    /** The call's result, or a failure when it takes longer than the given seconds. */
    private static <T> T within(int seconds, Callable<T> call) throws Exception {
        // Daemon threads keep a call that never returns from holding the JVM open after the test
        // fails.
        ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return thread;
        });
        try {
            // get throws a TimeoutException when the limit passes, which fails the test instead of
            // letting it hang.
            return executor.submit(call).get(seconds, TimeUnit.SECONDS);
        } finally {
            // shutdownNow interrupts the worker, so a timed-out call is asked to stop rather than
            // left running.
            executor.shutdownNow();
        }
    }
}
