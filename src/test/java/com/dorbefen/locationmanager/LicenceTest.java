/*
 * Robolectric tests of the licence checks, run against the test application. SettingsStore must
 * refuse verification and show a toast. A plug-in verification must leave plug-in 1 recorded in
 * TSConfig and still report false.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.b.a;
import com.dorbefen.locationmanager.settings.SettingsStore;
import com.dorbefen.tslocationmanager.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void unlicensedAppIsRefusedAndTold() {
        SettingsStore.initialize(context);
        assertFalse(SettingsStore.isVerified(context));

        // Draining the main looper runs anything posted to the main thread, so a toast posted
        // there has been shown before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ShadowToast.getLatestToast());
    }

    @Test
    public void pluginVerificationRecordsThePluginAndRefusesWithoutTag() {
        a.a().a(context, a.a);

        // Read back through TSConfig, whose key is the plug-in prefix followed by the event name.
        assertEquals(1, TSConfig.getInstance(context).getPluginForEvent(Application.b("")));
        assertFalse(a.a().a(context));
    }
}
