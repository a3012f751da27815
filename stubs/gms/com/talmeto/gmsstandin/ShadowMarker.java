// Stands in for the Google Play services map renderer's markers: position, rotation and icon from
// the MarkerOptions, and the info window kept by the map (ShadowGoogleMap).
package com.talmeto.gmsstandin;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(Marker.class)
public class ShadowMarker {
  @RealObject private Marker realMarker;
  private ShadowGoogleMap map;
  private LatLng position;
  private float rotation;
  private BitmapDescriptor icon;

  void attach(ShadowGoogleMap map, MarkerOptions o) {
    this.map = map;
    position = o.getPosition();
    rotation = o.getRotation();
    icon = o.getIcon();
  }

  @Implementation
  protected LatLng getPosition() {
    return position;
  }

  @Implementation
  protected void setPosition(LatLng position) {
    this.position = position;
  }

  @Implementation
  protected float getRotation() {
    return rotation;
  }

  @Implementation
  protected void setRotation(float rotation) {
    this.rotation = rotation;
  }

  @Implementation
  protected void showInfoWindow() {
    map.showInfoWindow(realMarker);
  }

  @Implementation
  protected void hideInfoWindow() {
    map.hideInfoWindow(realMarker);
  }

  @Implementation
  protected boolean isInfoWindowShown() {
    return map.isInfoWindowShown(realMarker);
  }

  @Implementation
  @Override
  public boolean equals(Object other) {
    return realMarker == other;
  }

  @Implementation
  @Override
  public int hashCode() {
    return System.identityHashCode(realMarker);
  }

  /** The icon it was added with; read it with ShadowBitmapDescriptor. */
  public BitmapDescriptor getIcon() {
    return icon;
  }
}
