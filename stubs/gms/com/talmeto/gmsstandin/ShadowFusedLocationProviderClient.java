// Stands in for the Google Play services fused location provider behind
// FusedLocationProviderClient: the last location and location updates come from the framework
// LocationManager, which a run or test drives through Robolectric's ShadowLocationManager. Task
// listeners run through the real Tasks code.
package com.talmeto.gmsstandin;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FusedLocationProviderClient.class)
public class ShadowFusedLocationProviderClient extends ShadowGoogleApi {
  // held by the services app, not by one client: any client removes a callback's updates
  private static final Map<LocationCallback, Runnable> callbacks = new HashMap<>();

  @Implementation
  protected Task<Location> getLastLocation() {
    try {
      GmsStandIn.checkLocationPermission(context);
    } catch (SecurityException e) {
      return Tasks.forException(e);
    }
    return Tasks.forResult(GmsStandIn.lastKnownLocation(context));
  }

  @Implementation
  protected Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
    try {
      GmsStandIn.checkLocationPermission(context);
    } catch (SecurityException e) {
      return Tasks.forException(e);
    }
    removeLocationUpdates(callback);
    android.location.LocationListener forward =
        location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
    // The request is ignored here; the real client paces fixes by its interval and priority.
    GmsStandIn.requestUpdates(context, forward, looper != null ? looper : Looper.myLooper());
    LocationManager lm = GmsStandIn.locationManager(context);
    callbacks.put(callback, () -> lm.removeUpdates(forward));
    return Tasks.forResult(null);
  }

  @Implementation
  protected Task<Void> removeLocationUpdates(LocationCallback callback) {
    Runnable remove = callbacks.remove(callback);
    if (remove != null) remove.run();
    return Tasks.forResult(null);
  }
}
