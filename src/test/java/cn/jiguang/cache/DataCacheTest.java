/*
 * Sends reports through DataCache and ReportSender to the stub server and checks the result codes.
 * sendData reports its outcome through a callback, and the tests collect those codes in a list.
 * send returns a code directly, and each test checks it against what the server stored. Each test
 * also covers a failure case: a wrong secret, a zero uid, or a server that cannot be reached.
 */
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
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataCacheTest {
    @Rule
    public final StubServer server = new StubServer();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Collects every code that sendData passes to its callback, in order, so one list can show
     * both how many calls were made and their values.
     */
    private final List<Integer> results = new ArrayList<>();

    @Before
    public void pointAtServer() {
        server.useForReports();
    }

    private JSONArray twoItems() throws Exception {
        return new JSONArray().put(new JSONObject().put("event", 1)).put(new JSONObject().put("event", 2));
    }

    @Test
    public void sendDataReachesTheServer() throws Exception {
        DataCache.sendData(context, twoItems(), results::add);
        // A single 0 means one callback call for both items, and the report stored below shows
        // sendData added a "platform" field of "android".
        assertEquals(List.of(0), results);
        List<String> reports = server.reports();
        assertEquals(1, reports.size());
        assertEquals("android", new JSONObject(reports.get(0)).getString("platform"));
    }

    @Test
    public void wrongSecretIsRefused() throws Exception {
        CoreSettings.setSecret("wrong");
        // A wrong secret gives 401 from send. sendData then reports -1, and the server stores
        // nothing.
        assertEquals(401, ReportSender.send(context, new JSONObject(), true));
        DataCache.sendData(context, twoItems(), results::add);
        assertEquals(List.of(-1), results);
        assertEquals(0, server.reports().size());
    }

    @Test
    public void nothingIsSentWithoutIdentity() throws Exception {
        // With the uid set to 0, nothing reaches the server. send returns -2 and sendData reports
        // -1, so the two calls use different codes for the same refusal.
        CoreSettings.setUid(0);
        DataCache.sendData(context, twoItems(), results::add);
        assertEquals(List.of(-1), results);
        assertEquals(-2, ReportSender.send(context, new JSONObject(), true));
        assertEquals(0, server.reports().size());
    }

    @Test
    public void unreachableAndHttpsServersGiveMinusOne() {
        // Nothing listens on port 1 of the loopback address, so the connection fails and send
        // returns -1, not an HTTP status.
        DataCache.setUrl("http://127.0.0.1:1/report");
        assertEquals(-1, ReportSender.send(context, new JSONObject(), false));
        // the pinned certificate is blank, so https reports are refused
        DataCache.setUrl("https://127.0.0.1:" + server.port + "/report");
        assertEquals(-1, ReportSender.send(context, new JSONObject(), false));
    }

    @Test
    public void plainBodyIsStoredAsSent() throws Exception {
        // With the flag false, send returns 200, and the server stores a body that parses back to
        // JSON with the same field.
        assertEquals(200, ReportSender.send(context, new JSONObject().put("plain", true), false));
        List<String> reports = server.reports();
        assertEquals(1, reports.size());
        assertTrue(new JSONObject(reports.get(0)).getBoolean("plain"));
    }
}
