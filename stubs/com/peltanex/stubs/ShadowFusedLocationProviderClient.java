// Stand-in for Google Play services' fused location provider, which needs a device host.
// A Robolectric shadow (registered in robolectric.properties) that answers getCurrentLocation with
// LocationManager's current GPS fix, which Robolectric simulates: the last one while under ten
// seconds old, else the next one, or null after thirty seconds.
package com.peltanex.stubs;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = FusedLocationProviderClient.class, isInAndroidSdk = false)
public class ShadowFusedLocationProviderClient {
    @Implementation
    protected Task<Location> getCurrentLocation(int priority, CancellationToken token) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        TaskCompletionSource<Location> fix = new TaskCompletionSource<>();
        manager.getCurrentLocation(LocationManager.GPS_PROVIDER, null, Runnable::run, fix::trySetResult);
        return fix.getTask();
    }
}
