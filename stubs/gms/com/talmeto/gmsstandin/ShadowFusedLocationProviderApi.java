// Stands in for the Google Play services fused location provider behind
// LocationServices.FusedLocationApi (in play-services-location 17.0.0 the class
// com.google.android.gms.internal.location.zzq): answered from the framework LocationManager,
// which a run or test drives through Robolectric's ShadowLocationManager.
package com.talmeto.gmsstandin;

import android.location.Location;
import android.os.Looper;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = ShadowFusedLocationProviderApi.IMPL_CLASS)
public class ShadowFusedLocationProviderApi {
  public static final String IMPL_CLASS = "com.google.android.gms.internal.location.zzq";

  @Implementation
  protected Location getLastLocation(GoogleApiClient client) {
    StandInGoogleApiClient c = connected(client);
    GmsStandIn.checkLocationPermission(c.context());
    return GmsStandIn.lastKnownLocation(c.context());
  }

  /**
   * The request argument is ignored, so interval, priority and displacement do nothing here,
   * unlike Google Play services, which schedules updates by them.
   */
  @Implementation
  protected PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
      LocationListener listener) {
    StandInGoogleApiClient c = connected(client);
    GmsStandIn.checkLocationPermission(c.context());
    c.addLocationListener(listener, Looper.myLooper());
    return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
  }

  private static StandInGoogleApiClient connected(GoogleApiClient client) {
    if (client == null || !client.isConnected()) {
      throw new IllegalStateException("GoogleApiClient is not connected yet.");
    }
    return (StandInGoogleApiClient) client;
  }
}
