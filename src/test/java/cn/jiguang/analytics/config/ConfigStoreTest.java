/*
 * Checks that one key rewritten from long to string reads back only as its latest type, with the
 * other getter giving its default.
 */
package cn.jiguang.analytics.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigStoreTest {

    @Test
    public void readingAnotherTypeGivesTheDefault() {
        Context context = RuntimeEnvironment.getApplication();
        ConfigStore store = ConfigStore.getInstance();
        store.put(context, "k", 42L);
        assertEquals(42L, store.getLong(context, "k", -1L));
        // Reading the long as a string gives the default null.
        assertNull(store.getString(context, "k", null));
        store.put(context, "k", "text");
        assertEquals("text", store.getString(context, "k", null));
        // After the string overwrites it, the long read falls back to -1.
        assertEquals(-1L, store.getLong(context, "k", -1L));
    }
}
