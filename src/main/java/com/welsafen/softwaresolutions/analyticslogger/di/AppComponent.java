/*
 * Declares the Dagger component for the analytics graph, binding a Context through its factory;
 * Initializer builds one.
 */
package com.welsafen.softwaresolutions.analyticslogger.di;

import android.content.Context;

import javax.inject.Singleton;

import dagger.BindsInstance;
import dagger.Component;

/**
 * The Dagger graph of the analytics library, built from the application context.
 */
@Singleton
@Component
public interface AppComponent extends AppGraph {

    @Component.Factory
    interface Factory {
        AppComponent create(@BindsInstance Context context);
    }

    final class Initializer {
        private Initializer() {
        }

        public static AppComponent init(Context context) {
            // Each call makes a new component, so singletons are shared only within it.
            return DaggerAppComponent.factory().create(context);
        }
    }
}
