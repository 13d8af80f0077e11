/*
 * Tests SharedPreferencesUtils against the gp_date preferences file. Strings and booleans
 * round-trip, and missing keys give their defaults. clearAll removes only the named key, and clear
 * removes every key.
 */
package com.calveno.survivorio.andcn;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedPreferencesUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void storesStringsAndBooleansInGpDate() {
        SharedPreferencesUtils.setParam(context, "name", "hero");
        SharedPreferencesUtils.setBoolean(context, "agreed", true);

        assertEquals("hero", SharedPreferencesUtils.getParam(context, "name", ""));
        assertEquals("none", SharedPreferencesUtils.getParam(context, "other", "none"));
        assertTrue(SharedPreferencesUtils.getBoolean(context, "agreed", false));
        // Reading the file directly checks that setParam writes into gp_date in private mode.
        assertEquals("hero", context.getSharedPreferences("gp_date", Context.MODE_PRIVATE).getString("name", null));
    }

    @Test
    public void clearAllRemovesOneKeyAndClearRemovesEvery() {
        SharedPreferencesUtils.setParam(context, "name", "hero");
        SharedPreferencesUtils.setBoolean(context, "agreed", true);

        // clearAll with a key removes that key only, so the boolean stays.
        SharedPreferencesUtils.clearAll(context, "name");
        assertEquals("", SharedPreferencesUtils.getParam(context, "name", ""));
        assertTrue(SharedPreferencesUtils.getBoolean(context, "agreed", false));

        // clear empties the whole file, so the boolean falls back to its default.
        SharedPreferencesUtils.clear(context);
        assertFalse(SharedPreferencesUtils.getBoolean(context, "agreed", false));
    }
}
