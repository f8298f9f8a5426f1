package com.google.firebase.components;

import com.google.firebase.inject.Provider;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Set that can be populated asynchronously but only traversed when it's resolved. */
class g implements Provider {

  /**
   * If null, indicates that there are pending elements. Otherwise, hold resolved elements in a set.
   */
  private volatile Set b = null;

  // Providers whose values have not been resolved yet.
  private volatile Set a = Collections.newSetFromMap(new ConcurrentHashMap<>());

  g(Collection providers) {
    a.addAll(providers);
  }

  @SuppressWarnings("unchecked")
  static g b(Collection providers) {
    return new g((Set) providers);
  }

  @SuppressWarnings("unchecked")
  private synchronized void d() {
    for (Provider provider : (Set<Provider>) a) {
      b.add(provider.get());
    }
    // everything is resolved, the pending providers are no longer needed.
    a = null;
  }

  /**
   * Before the first get(), providers wait in a. After it, each provider is resolved straight into
   * b.
   */
  synchronized void a(Provider provider) {
    if (b == null) {
      a.add(provider);
    } else {
      b.add(provider.get());
    }
  }

  @Override
  public Set get() {
    // The unlocked check skips the lock once b is set, because b is volatile. The second check
    // stops two threads from both resolving.
    if (b == null) {
      synchronized (this) {
        if (b == null) {
          // b is created before d() runs because d() adds each resolved value into it.
          b = Collections.newSetFromMap(new ConcurrentHashMap<>());

          d();
        }
      }
    }

    return Collections.unmodifiableSet(b);
  }
}
