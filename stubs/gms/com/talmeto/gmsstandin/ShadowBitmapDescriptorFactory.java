// Stands in for the Google Play services map renderer's BitmapDescriptorFactory (which otherwise
// fails with "not initialized"): the factory methods the app calls.
package com.talmeto.gmsstandin;

import android.graphics.Bitmap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BitmapDescriptorFactory.class)
public class ShadowBitmapDescriptorFactory {
  @Implementation
  protected static BitmapDescriptor fromResource(int resourceId) {
    return ShadowBitmapDescriptor.create(resourceId, null);
  }

  @Implementation
  protected static BitmapDescriptor fromBitmap(Bitmap image) {
    return ShadowBitmapDescriptor.create(0, image);
  }
}
