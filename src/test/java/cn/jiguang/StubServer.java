package cn.jiguang;

import cn.jiguang.cache.DataCache;
import cn.jiguang.core.data.CoreSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.rules.ExternalResource;

/** Runs stubs/server.py on 127.0.0.1 for each test. */
public final class StubServer extends ExternalResource {
    public static final long UID = 123456L;
    public static final String SECRET = "test-secret";

    public File dir;
    public int port;
    private Process process;

    @Override
    protected void before() throws Exception {
        dir = Files.createTempDirectory("stub-server").toFile();
        process = new ProcessBuilder("python3", "stubs/server.py", "--uid", String.valueOf(UID),
                "--secret", SECRET, "--dir", dir.getPath()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String line = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))
                .readLine();
        port = Integer.parseInt(line.substring(line.lastIndexOf(' ') + 1));
    }

    /** Hands the library the identity this server accepts and points DataCache's reports at it. */
    public void useForReports() {
        CoreSettings.setUid(UID);
        CoreSettings.setAppKey("test-app-key");
        CoreSettings.setSecret(SECRET);
        CoreSettings.setReportEnabled(true);
        DataCache.setUrl(url("/report"));
    }

    public String url(String path) {
        return "http://127.0.0.1:" + port + path;
    }

    /** The reports the server has stored, one JSON text each. */
    public List<String> reports() throws Exception {
        File file = new File(dir, "reports.jsonl");
        return file.exists() ? Files.readAllLines(file.toPath()) : Collections.<String>emptyList();
    }

    /** Waits up to five seconds for the server to hold the given number of reports. */
    public List<String> awaitReports(int count) throws Exception {
        for (int i = 0; i < 100 && reports().size() < count; i++) {
            Thread.sleep(50);
        }
        return reports();
    }

    @Override
    protected void after() {
        process.destroy();
    }
}
