// Stands in for the Google Play services map renderer's CameraUpdateFactory (which otherwise
// fails with "not initialized"): the factory methods the app calls.
package com.talmeto.gmsstandin;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CameraUpdateFactory.class)
public class ShadowCameraUpdateFactory {
  @Implementation
  protected static CameraUpdate newLatLng(LatLng latLng) {
    return ShadowCameraUpdate.create("newLatLng", latLng, null, null, 0);
  }

  @Implementation
  protected static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
    return ShadowCameraUpdate.create("newLatLngZoom", latLng, zoom, null, 0);
  }

  /** No viewport here: the camera centres on the bounds and keeps its zoom. */
  @Implementation
  protected static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
    return ShadowCameraUpdate.create("newLatLngBounds", null, null, bounds, padding);
  }
}
