// Stands in for the Google Play services connection: the GoogleApiClient that
// ShadowGoogleApiClientBuilder builds. connect() answers onConnected(null) on the main looper; it
// holds the location listeners registered through it (ShadowFusedLocationProviderApi), which
// disconnect() drops, as the real client does.
package com.talmeto.gmsstandin;

import android.content.Context;
import androidx.fragment.app.FragmentActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class StandInGoogleApiClient extends GoogleApiClient {
  private final Context context;
  private final List<ConnectionCallbacks> callbacks;
  private final Map<LocationListener, android.location.LocationListener> locationListeners = new LinkedHashMap<>();
  private boolean connecting;
  private boolean connected;

  StandInGoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
    this.context = context;
    this.callbacks = new ArrayList<>(callbacks);
  }

  Context context() {
    return context;
  }

  @Override
  public void connect() {
    if (connected || connecting) return;
    connecting = true;
    // Connection always succeeds one main-looper turn later; the real client binds to Google Play
    // services and can fail through OnConnectionFailedListener or call onConnectionSuspended,
    // neither of which happens here.
    GmsStandIn.postToMain(() -> {
      if (!connecting) return; // disconnected meanwhile
      connecting = false;
      connected = true;
      for (ConnectionCallbacks cb : new ArrayList<>(callbacks)) cb.onConnected(null);
    });
  }

  @Override
  public void disconnect() {
    connecting = false;
    connected = false;
    for (android.location.LocationListener l : locationListeners.values()) {
      GmsStandIn.locationManager(context).removeUpdates(l);
    }
    locationListeners.clear();
  }

  @Override
  public boolean isConnected() {
    return connected;
  }

  @Override
  public boolean isConnecting() {
    return connecting;
  }

  void addLocationListener(LocationListener listener, android.os.Looper looper) {
    android.location.LocationListener forward = listener::onLocationChanged;
    GmsStandIn.requestUpdates(context, forward, looper);
    android.location.LocationListener old = locationListeners.put(listener, forward);
    if (old != null) GmsStandIn.locationManager(context).removeUpdates(old);
  }

  /** The gms LocationListeners receiving updates through this client. */
  public Set<LocationListener> getLocationListeners() {
    return locationListeners.keySet();
  }

  // Members the app does not use.
  private static UnsupportedOperationException unused() {
    return new UnsupportedOperationException("not implemented by the gms stand-in");
  }

  /**
   * The real client implements these members; here each throws UnsupportedOperationException, so
   * connection callbacks can't be registered after build().
   */
  @Override public boolean hasConnectedApi(Api<?> api) { throw unused(); }
  @Override public ConnectionResult getConnectionResult(Api<?> api) { throw unused(); }
  @Override public ConnectionResult blockingConnect() { throw unused(); }
  @Override public ConnectionResult blockingConnect(long timeout, TimeUnit unit) { throw unused(); }
  @Override public void reconnect() { throw unused(); }
  @Override public PendingResult<Status> clearDefaultAccountAndReconnect() { throw unused(); }
  @Override public void stopAutoManage(FragmentActivity activity) { throw unused(); }
  @Override public void registerConnectionCallbacks(ConnectionCallbacks l) { throw unused(); }
  @Override public boolean isConnectionCallbacksRegistered(ConnectionCallbacks l) { throw unused(); }
  @Override public void unregisterConnectionCallbacks(ConnectionCallbacks l) { throw unused(); }
  @Override public void registerConnectionFailedListener(OnConnectionFailedListener l) { throw unused(); }
  @Override public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener l) { throw unused(); }
  @Override public void unregisterConnectionFailedListener(OnConnectionFailedListener l) { throw unused(); }
  @Override public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) { throw unused(); }
}
