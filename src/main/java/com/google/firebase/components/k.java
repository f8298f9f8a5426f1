package com.google.firebase.components;

import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;

class k implements Provider, Deferred {

  private static final DeferredHandler c = provider -> e(provider);
  /**
   * This is the sentinel delegate meaning no provider yet. Until i() replaces it, get() returns
   * null.
   */
  private static final Provider d = () -> f();

  /**
   * Holds a {@link DeferredHandler} instance that needs to be invoked when a delegate {@link
   * Provider} is set.
   *
   * As soon as {@link #b} is set, this variable should be initialized to null.
   */
  private DeferredHandler a;

  /**
   * The delegate {@link Provider} which will be set when it is initialized.
   *
   * <p>When it is initialized, {@link #a} will also be initialized to null. See {@link
   * #i(Provider)} for details.
   */
  private volatile Provider b;

  private k(DeferredHandler handler, Provider delegate) {
    this.a = handler;
    this.b = delegate;
  }

  /**
   * Starts with the no-op handler and the sentinel, so handlers can be chained before i() runs.
   */
  static k d() {
    return new k(c, d);
  }

  private static void e(Provider ignored) {}

  private static Object f() {
    return null;
  }

  private static void g(
      DeferredHandler handler1, DeferredHandler handler2, Provider provider) {
    handler1.handle(provider);
    handler2.handle(provider);
  }

  /**
   * Already resolved, so whenAvailable calls handlers at once and i() throws.
   */
  static k h(Provider provider) {
    return new k(null, provider);
  }

  @Override
  public Object get() {
    return b.get();
  }

  // i() must not be called twice
  @SuppressWarnings("unchecked")
  void i(Provider provider) {
    if (b != d) {
      throw new IllegalStateException("provide() can be called only once.");
    }

    DeferredHandler localHandler;
    synchronized (this) {
      localHandler = a;
      a = null;
      b = provider;
    }

    // Handlers run outside the lock, in the order they were registered.
    localHandler.handle(provider);
  }

  @Override
  public void whenAvailable(DeferredHandler deferredHandler) {
    Provider maybeDelegate = b;

    if (maybeDelegate != d) {
      deferredHandler.handle(maybeDelegate);
      return;
    }

    Provider delegateProvider = null;

    // Recheck under the lock, because i() may have set the delegate after the unlocked read.
    synchronized (this) {
      maybeDelegate = b;

      if (maybeDelegate != d) {
        delegateProvider = maybeDelegate;
      } else {
        final DeferredHandler previousHandler = a;
        // Earlier handlers run first, then this one, once i() supplies the provider.
        a = (provider) -> g(previousHandler, deferredHandler, provider);
      }
    }

    if (delegateProvider != null) {
      deferredHandler.handle(maybeDelegate);
    }
  }
}
