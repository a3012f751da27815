// Stands in for the Google Play services connection behind GoogleApiClient.Builder: build()
// returns a StandInGoogleApiClient with the context and connection callbacks given.
package com.talmeto.gmsstandin;

import android.content.Context;
import com.google.android.gms.common.api.GoogleApiClient;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(GoogleApiClient.Builder.class)
public class ShadowGoogleApiClientBuilder {
  @RealObject private GoogleApiClient.Builder realBuilder;
  private Context context;
  private final List<GoogleApiClient.ConnectionCallbacks> callbacks = new ArrayList<>();

  @Implementation
  protected void __constructor__(Context context) {
    this.context = context;
    Shadow.invokeConstructor(GoogleApiClient.Builder.class, realBuilder, ClassParameter.from(Context.class, context));
  }

  @Implementation
  protected GoogleApiClient.Builder addConnectionCallbacks(GoogleApiClient.ConnectionCallbacks listener) {
    callbacks.add(listener);
    return realBuilder;
  }

  @Implementation
  protected GoogleApiClient build() {
    // Drops the APIs and other builder options; the real build() uses them and rejects a builder
    // with no API added.
    return new StandInGoogleApiClient(context, callbacks);
  }
}
