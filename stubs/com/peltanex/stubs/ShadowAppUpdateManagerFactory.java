// Stand-in for the Play Store's in-app updates, which need the store app on a device.
// A Robolectric shadow (registered in robolectric.properties) that hands out Play Core's own
// FakeAppUpdateManager; it reports no update unless a test's own call sets one on fake().
package com.peltanex.stubs;

import android.content.Context;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = AppUpdateManagerFactory.class, isInAndroidSdk = false)
public class ShadowAppUpdateManagerFactory {
    private static FakeAppUpdateManager fake;
    private static Context owner;

    @Implementation
    protected static AppUpdateManager create(Context context) {
        return fake();
    }

    /** The one manager of this test's application. */
    public static FakeAppUpdateManager fake() {
        if (owner != RuntimeEnvironment.getApplication()) {
            owner = RuntimeEnvironment.getApplication();
            fake = new FakeAppUpdateManager(owner);
        }
        return fake;
    }
}
