package cn.jiguang.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.jiguang.StubServer;
import cn.jiguang.core.data.CoreSettings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataCacheTest {
    private static StubServer server;
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Integer> results = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer();
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    @Before
    public void pointAtServer() {
        server.useForReports();
    }

    private JSONArray twoItems() throws Exception {
        return new JSONArray().put(new JSONObject().put("event", 1)).put(new JSONObject().put("event", 2));
    }

    @Test
    public void sendDataReachesTheServer() throws Exception {
        int before = server.reports().size();
        DataCache.sendData(context, twoItems(), results::add);
        assertEquals(List.of(0), results);
        assertEquals(before + 1, server.reports().size());
    }

    @Test
    public void wrongSecretIsRefused() throws Exception {
        CoreSettings.setSecret("wrong");
        assertEquals(401, ReportSender.send(context, new JSONObject(), true));
        int before = server.reports().size();
        DataCache.sendData(context, twoItems(), results::add);
        assertEquals(List.of(-1), results);
        assertEquals(before, server.reports().size());
    }

    @Test
    public void nothingIsSentWithoutIdentity() throws Exception {
        CoreSettings.setUid(0);
        int before = server.reports().size();
        DataCache.sendData(context, twoItems(), results::add);
        assertEquals(List.of(-1), results);
        assertEquals(-2, ReportSender.send(context, new JSONObject(), true));
        assertEquals(before, server.reports().size());
    }

    @Test
    public void unreachableAndHttpsServersGiveMinusOne() {
        DataCache.setUrl("http://127.0.0.1:1/report");
        assertEquals(-1, ReportSender.send(context, new JSONObject(), false));
        // the pinned certificate is blank, so https reports are refused
        DataCache.setUrl("https://127.0.0.1:" + server.port + "/report");
        assertEquals(-1, ReportSender.send(context, new JSONObject(), false));
    }

    @Test
    public void plainBodyIsStoredAsSent() throws Exception {
        int before = server.reports().size();
        assertEquals(200, ReportSender.send(context, new JSONObject().put("plain", true), false));
        List<String> reports = server.reports();
        assertEquals(before + 1, reports.size());
        assertTrue(new JSONObject(reports.get(before)).getBoolean("plain"));
    }
}
