package com.google.firebase.components;

import com.google.firebase.inject.Provider;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Set that can be populated asynchronously but only traversed when it's resolved. */
class LazySet implements Provider {

  /**
   * If null, indicates that there are pending elements. Otherwise, hold resolved elements in a set.
   */
  private volatile Set actualSet = null;

  // Providers whose values have not been resolved yet.
  private volatile Set providers = Collections.newSetFromMap(new ConcurrentHashMap<>());

  /**
   * The given providers only wait in the pending set; none is resolved until the first get().
   */
  LazySet(Collection providers) {
    this.providers.addAll(providers);
  }

  static LazySet fromCollection(Collection providers) {
    return new LazySet(providers);
  }

  @SuppressWarnings("unchecked")
  private synchronized void updateSet() {
    // Runs only under the lock and only once actualSet exists, so add() cannot slip a provider in
    // between this loop and the clearing of the pending set.
    for (Provider provider : (Set<Provider>) providers) {
      actualSet.add(provider.get());
    }
    // everything is resolved, the pending providers are no longer needed.
    providers = null;
  }

  /**
   * Before the first get(), providers wait in the pending set. After it, each provider is resolved
   * straight into actualSet.
   */
  synchronized void add(Provider provider) {
    if (actualSet == null) {
      providers.add(provider);
    } else {
      actualSet.add(provider.get());
    }
  }

  @Override
  public Set get() {
    // The unlocked check skips the lock once actualSet is set, because actualSet is volatile. The
    // second check stops two threads from both resolving.
    if (actualSet == null) {
      synchronized (this) {
        if (actualSet == null) {
          // actualSet is created before updateSet() runs because updateSet() adds each resolved
          // value into it.
          actualSet = Collections.newSetFromMap(new ConcurrentHashMap<>());

          updateSet();
        }
      }
    }

    // The view can't be modified, but it reflects values that add() resolves into actualSet later.
    return Collections.unmodifiableSet(actualSet);
  }
}
