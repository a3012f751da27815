// Stands in for the Google Play services app (map renderer, fused location provider) under
// Robolectric: helpers shared by the shadows in this package.
package com.talmeto.gmsstandin;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;

final class GmsStandIn {
  private GmsStandIn() {}

  /** Runs r on the main looper after what is queued, as a callback from the services app would. */
  static void postToMain(Runnable r) {
    new Handler(Looper.getMainLooper()).post(r);
  }

  /**
   * A GoogleMap, Marker, Polyline or UiSettings around a dead delegate (a Proxy of its
   * constructor's interface): members the shadows do not implement throw instead of doing nothing.
   */
  static <T> T newWrapper(Class<T> type) {
    for (Constructor<?> c : type.getDeclaredConstructors()) {
      Class<?>[] p = c.getParameterTypes();
      if (p.length != 1 || !p[0].isInterface()) continue;
      Object delegate = Proxy.newProxyInstance(p[0].getClassLoader(), new Class<?>[] {p[0]},
          (proxy, m, args) -> {
            switch (m.getName()) {
              case "hashCode": return System.identityHashCode(proxy);
              case "equals": return proxy == args[0];
              case "toString": return "stand-in " + type.getSimpleName();
              default: throw new UnsupportedOperationException(
                  type.getSimpleName() + "." + m.getName() + " is not implemented by the gms stand-in");
            }
          });
      try {
        c.setAccessible(true);
        return type.cast(c.newInstance(delegate));
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException(e);
      }
    }
    throw new IllegalStateException("no delegate constructor on " + type);
  }

  /**
   * The device's LocationManager: the application's, which a run or test drives (a screen's own,
   * from a configuration context, keeps separate state under Robolectric).
   */
  static LocationManager locationManager(Context context) {
    return (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
  }

  /** The newest last-known location over the framework LocationManager's providers, or null. */
  static Location lastKnownLocation(Context context) {
    LocationManager lm = locationManager(context);
    Location best = null;
    for (String provider : lm.getAllProviders()) {
      Location l = lm.getLastKnownLocation(provider);
      if (l != null && (best == null || l.getElapsedRealtimeNanos() > best.getElapsedRealtimeNanos()
          || l.getElapsedRealtimeNanos() == best.getElapsedRealtimeNanos() && l.getTime() > best.getTime())) {
        best = l;
      }
    }
    return best;
  }

  /**
   * Every fix of the gps and network providers goes to the listener on the looper. The request's
   * intervals and displacement are not applied (Robolectric would drop simulated fixes otherwise).
   */
  static void requestUpdates(Context context, LocationListener listener, Looper looper) {
    LocationManager lm = locationManager(context);
    for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
      if (lm.getAllProviders().contains(provider)) {
        lm.requestLocationUpdates(provider, 0L, 0f, listener, looper);
      }
    }
  }

  /** The fused provider refuses callers without a location permission. */
  static void checkLocationPermission(Context context) {
    if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
        && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      throw new SecurityException("Client must have ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION permission");
    }
  }
}
