// Stands in for the Google Play services map renderer behind SupportMapFragment: the fragment's
// view is an empty frame, and getMapAsync hands out one recording GoogleMap (ShadowGoogleMap) on
// the main looper once the view exists. The other lifecycle methods stay real.
package com.talmeto.gmsstandin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SupportMapFragment.class)
public class ShadowSupportMapFragment {
  private GoogleMap map;
  private boolean viewCreated;
  private final List<OnMapReadyCallback> pending = new ArrayList<>();

  @Implementation
  protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    viewCreated = true;
    for (OnMapReadyCallback callback : pending) deliver(callback);
    pending.clear();
    return new FrameLayout(inflater.getContext());
  }

  @Implementation
  protected void getMapAsync(OnMapReadyCallback callback) {
    // No main-thread check here; the real getMapAsync throws when called off the main thread.
    if (viewCreated) deliver(callback);
    else pending.add(callback);
  }

  private void deliver(OnMapReadyCallback callback) {
    GmsStandIn.postToMain(() -> callback.onMapReady(getMap()));
  }

  /** The GoogleMap this fragment hands to onMapReady. */
  public GoogleMap getMap() {
    if (map == null) map = GmsStandIn.newWrapper(GoogleMap.class);
    return map;
  }
}
