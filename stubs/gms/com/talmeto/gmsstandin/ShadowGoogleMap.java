// Stands in for the Google Play services map renderer behind GoogleMap: nothing is drawn; the map
// keeps its markers, polylines, camera, style, listeners and shown info window, and taps can be
// simulated (clickMap, clickMarker). Other members throw UnsupportedOperationException.
package com.talmeto.gmsstandin;

import android.view.View;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(GoogleMap.class)
public class ShadowGoogleMap {
  private final List<Marker> markers = new ArrayList<>();
  private final List<PolylineOptions> polylines = new ArrayList<>();
  private LatLng cameraTarget = new LatLng(0, 0);
  private float cameraZoom = 2f;
  private CameraUpdate lastCameraUpdate;
  private MapStyleOptions mapStyle;
  private UiSettings uiSettings;
  private GoogleMap.OnMapClickListener onMapClickListener;
  private GoogleMap.OnMarkerClickListener onMarkerClickListener;
  private GoogleMap.InfoWindowAdapter infoWindowAdapter;
  private Marker infoWindowMarker;
  private View infoWindowView;

  @Implementation
  protected boolean setMapStyle(MapStyleOptions style) {
    mapStyle = style;
    // Always true; the real map returns false when the style cannot be parsed.
    return true;
  }

  @Implementation
  protected UiSettings getUiSettings() {
    if (uiSettings == null) uiSettings = GmsStandIn.newWrapper(UiSettings.class);
    return uiSettings;
  }

  @Implementation
  protected void setOnMapClickListener(GoogleMap.OnMapClickListener listener) {
    onMapClickListener = listener;
  }

  @Implementation
  protected void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener listener) {
    onMarkerClickListener = listener;
  }

  @Implementation
  protected void setInfoWindowAdapter(GoogleMap.InfoWindowAdapter adapter) {
    infoWindowAdapter = adapter;
  }

  /** No animation: the camera is at the end position at once. */
  @Implementation
  protected void animateCamera(CameraUpdate update) {
    moveCamera(update);
  }

  @Implementation
  protected void moveCamera(CameraUpdate update) {
    lastCameraUpdate = update;
    ShadowCameraUpdate s = Shadow.extract(update);
    if (s.getTarget() != null) cameraTarget = s.getTarget();
    else if (s.getBounds() != null) cameraTarget = s.getBounds().getCenter();
    if (s.getZoom() != null) cameraZoom = s.getZoom();
  }

  @Implementation
  protected Marker addMarker(MarkerOptions options) {
    Marker marker = GmsStandIn.newWrapper(Marker.class);
    ((ShadowMarker) Shadow.extract(marker)).attach(this, options);
    markers.add(marker);
    return marker;
  }

  @Implementation
  protected Polyline addPolyline(PolylineOptions options) {
    polylines.add(options);
    return GmsStandIn.newWrapper(Polyline.class);
  }

  @Implementation
  protected void clear() {
    markers.clear();
    polylines.clear();
    infoWindowMarker = null;
    infoWindowView = null;
  }

  /** One info window at a time; its view comes from the InfoWindowAdapter, as on a device. */
  void showInfoWindow(Marker marker) {
    infoWindowMarker = marker;
    infoWindowView = null;
    if (infoWindowAdapter != null) {
      infoWindowView = infoWindowAdapter.getInfoWindow(marker);
      if (infoWindowView == null) infoWindowView = infoWindowAdapter.getInfoContents(marker);
    }
  }

  void hideInfoWindow(Marker marker) {
    if (infoWindowMarker == marker) {
      infoWindowMarker = null;
      infoWindowView = null;
    }
  }

  boolean isInfoWindowShown(Marker marker) {
    return infoWindowMarker == marker;
  }

  /** A tap on the map: closes the info window, then calls the OnMapClickListener. */
  public void clickMap(LatLng point) {
    infoWindowMarker = null;
    infoWindowView = null;
    if (onMapClickListener != null) onMapClickListener.onMapClick(point);
  }

  /** A tap on a marker: its listener, else centre on the marker and show its info window. */
  public void clickMarker(Marker marker) {
    if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) return;
    cameraTarget = marker.getPosition();
    showInfoWindow(marker);
  }

  public List<Marker> getMarkers() {
    return new ArrayList<>(markers);
  }

  public List<PolylineOptions> getPolylines() {
    return new ArrayList<>(polylines);
  }

  public LatLng getCameraTarget() {
    return cameraTarget;
  }

  public float getCameraZoom() {
    return cameraZoom;
  }

  public CameraUpdate getLastCameraUpdate() {
    return lastCameraUpdate;
  }

  public MapStyleOptions getMapStyle() {
    return mapStyle;
  }

  public Marker getInfoWindowMarker() {
    return infoWindowMarker;
  }

  public View getInfoWindowView() {
    return infoWindowView;
  }
}
