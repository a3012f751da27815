// Stands in for the Google Play services map renderer's marker icons: what a BitmapDescriptor was
// made from, filled by ShadowBitmapDescriptorFactory.
package com.talmeto.gmsstandin;

import android.graphics.Bitmap;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.model.BitmapDescriptor;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(BitmapDescriptor.class)
public class ShadowBitmapDescriptor {
  private int resourceId;
  private Bitmap bitmap;

  static BitmapDescriptor create(int resourceId, Bitmap bitmap) {
    BitmapDescriptor d = new BitmapDescriptor(ObjectWrapper.wrap(bitmap != null ? bitmap : resourceId));
    ShadowBitmapDescriptor s = Shadow.extract(d);
    s.resourceId = resourceId;
    s.bitmap = bitmap;
    return d;
  }

  /** fromResource's id, else 0. */
  public int getResourceId() {
    return resourceId;
  }

  /** fromBitmap's bitmap, else null. */
  public Bitmap getBitmap() {
    return bitmap;
  }
}
