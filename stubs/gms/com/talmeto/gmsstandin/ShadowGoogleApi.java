// Stands in for the Google Play services connection behind the GoogleApi clients: for a
// FusedLocationProviderClient the real GoogleApi constructor (which starts a handler thread and
// binds to the services app) is skipped and only the context kept; other clients are built as
// usual. ShadowFusedLocationProviderClient extends this shadow, as Robolectric requires.
package com.talmeto.gmsstandin;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.location.FusedLocationProviderClient;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(GoogleApi.class)
public class ShadowGoogleApi {
  @RealObject private GoogleApi<?> realApi;
  protected Context context;

  @Implementation
  protected void __constructor__(Activity activity, Api<?> api, Api.ApiOptions options, GoogleApi.Settings settings) {
    construct(Activity.class, activity, api, options, settings);
  }

  @Implementation
  protected void __constructor__(Context context, Api<?> api, Api.ApiOptions options, GoogleApi.Settings settings) {
    construct(Context.class, context, api, options, settings);
  }

  private <C extends Context> void construct(Class<C> type, C context, Api<?> api, Api.ApiOptions options,
      GoogleApi.Settings settings) {
    if (realApi instanceof FusedLocationProviderClient) {
      this.context = context;
      return;
    }
    Shadow.invokeConstructor(GoogleApi.class, realApi, ClassParameter.from(type, context),
        ClassParameter.from(Api.class, api), ClassParameter.from(Api.ApiOptions.class, options),
        ClassParameter.from(GoogleApi.Settings.class, settings));
  }
}
