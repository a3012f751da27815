// Stands in for the Google Play services map renderer's camera updates: what a CameraUpdate asks
// for, filled by ShadowCameraUpdateFactory and applied by ShadowGoogleMap.
package com.talmeto.gmsstandin;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(CameraUpdate.class)
public class ShadowCameraUpdate {
  private String kind;
  private LatLng target;
  private Float zoom;
  private LatLngBounds bounds;
  private int padding;

  static CameraUpdate create(String kind, LatLng target, Float zoom, LatLngBounds bounds, int padding) {
    CameraUpdate update = ReflectionHelpers.callConstructor(CameraUpdate.class,
        ClassParameter.from(IObjectWrapper.class, ObjectWrapper.wrap(kind)));
    ShadowCameraUpdate s = Shadow.extract(update);
    s.kind = kind;
    s.target = target;
    s.zoom = zoom;
    s.bounds = bounds;
    s.padding = padding;
    return update;
  }

  /** The CameraUpdateFactory method that made it, e.g. "newLatLngZoom". */
  public String getKind() {
    return kind;
  }

  public LatLng getTarget() {
    return target;
  }

  public Float getZoom() {
    return zoom;
  }

  public LatLngBounds getBounds() {
    return bounds;
  }

  public int getPadding() {
    return padding;
  }
}
