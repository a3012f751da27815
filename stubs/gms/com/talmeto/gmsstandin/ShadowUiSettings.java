// Stands in for the Google Play services map renderer's UiSettings: the rotate-gestures flag.
package com.talmeto.gmsstandin;

import com.google.android.gms.maps.UiSettings;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UiSettings.class)
public class ShadowUiSettings {
  private boolean rotateGestures = true;

  @Implementation
  protected void setRotateGesturesEnabled(boolean enabled) {
    rotateGestures = enabled;
  }

  @Implementation
  protected boolean isRotateGesturesEnabled() {
    return rotateGestures;
  }
}
