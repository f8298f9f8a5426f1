/*
 * Builds SSAnalyticsLogger for Dagger. get asks the Context provider for a context and passes it
 * to newInstance, which calls the constructor. Each get therefore yields a new logger, and this
 * class only records the singleton scope in ScopeMetadata.
 */
package com.welsafen.softwaresolutions.analyticslogger.analytics;

import android.content.Context;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class SSAnalyticsLogger_Factory implements Factory<SSAnalyticsLogger> {
  /**
   * This provider is queried on every get, not when the factory is built.
   */
  private final Provider<Context> provider;

  public SSAnalyticsLogger_Factory(Provider<Context> provider) {
    this.provider = provider;
  }

  @Override
  public SSAnalyticsLogger get() {
    return newInstance(provider.get());
  }

  public static SSAnalyticsLogger_Factory create(Provider<Context> provider) {
    return new SSAnalyticsLogger_Factory(provider);
  }

  public static SSAnalyticsLogger newInstance(Context context) {
    return new SSAnalyticsLogger(context);
  }
}
