/*
 * Collects device details with and without the phone-state permission, using Robolectric's
 * telephony shadow for the carrier values. With the permission, the summary and the IMEI and IMSI
 * getters must show the values set on the shadow. Without it, collect must still finish, the IMEI
 * and IMSI must be null, and the subscriber and SIM numbers must not appear in the summary.
 */
package cn.jiguang.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * This is the shadow of the application's telephony service, so values set on it are what
     * DeviceInfo reads through the same context.
     */
    private final ShadowTelephonyManager telephony =
            shadowOf((TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE));

    private void setUpTelephony() {
        // Each value is distinct, so a contains check on the summary shows which field was copied.
        // The operator code, "46001", is also the start of the subscriber id.
        telephony.setNetworkOperator("46001");
        telephony.setSubscriberId("460011234567890");
        telephony.setSimSerialNumber("89860112345678901234");
        telephony.setImei("861234567890123");
    }

    @Test
    public void collectsTelephonyWithPermission() {
        // The permission is set in two places: on the application, and on the shadow telephony
        // manager, which checks its own flag.
        shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        telephony.setReadPhoneStatePermission(true);
        setUpTelephony();

        // The same instance is shared by both tests, so the nulls asserted in the other test
        // require collect to replace values from an earlier call.
        DeviceInfo info = DeviceInfo.getInstance();
        info.collect(application);
        String summary = info.getDeviceSummary();
        assertTrue(summary, summary.contains("46001"));
        assertTrue(summary, summary.contains("460011234567890"));
        assertTrue(summary, summary.contains("89860112345678901234"));
        assertEquals("861234567890123", info.getImei());
        assertEquals("460011234567890", info.getImsi());
    }

    @Test
    public void completesWithBlanksWithoutPermission() {
        // Same telephony values as the test above, but with the permission denied in both places,
        // so any difference in output comes from the permission alone.
        shadowOf(application).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        telephony.setReadPhoneStatePermission(false);
        setUpTelephony();

        DeviceInfo info = DeviceInfo.getInstance();
        info.collect(application);
        String summary = info.getDeviceSummary();
        // The operator code is not checked here, since it is a prefix of the subscriber id; only
        // the full subscriber id and SIM serial must be absent.
        assertFalse(summary, summary.contains("460011234567890"));
        assertFalse(summary, summary.contains("89860112345678901234"));
        assertNull(info.getImei());
        assertNull(info.getImsi());
    }
}
