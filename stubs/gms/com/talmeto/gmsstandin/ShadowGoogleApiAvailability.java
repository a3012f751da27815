// Stands in for the Google Play services app's availability check: the services app is there.
package com.talmeto.gmsstandin;

import android.content.Context;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {
  @Implementation
  protected int isGooglePlayServicesAvailable(Context context) {
    // Always SUCCESS; the real check reports a missing or outdated services app.
    return ConnectionResult.SUCCESS;
  }
}
