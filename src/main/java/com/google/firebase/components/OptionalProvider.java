package com.google.firebase.components;

import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;

/**
 * Handlers given to whenAvailable() before set() wait and then run in the order they were
 * registered. After set(), they run at once on the caller's thread.
 */
class OptionalProvider implements Provider, Deferred {

  private static final DeferredHandler NOOP_HANDLER = provider -> ignoreProvider(provider);
  /**
   * This is the sentinel delegate meaning no provider yet. Until set() replaces it, get() returns
   * null.
   */
  private static final Provider EMPTY_PROVIDER = () -> noValue();

  /**
   * Holds a {@link DeferredHandler} instance that needs to be invoked when a delegate {@link
   * Provider} is set.
   *
   * As soon as {@link #delegate} is set, this variable should be initialized to null.
   */
  private DeferredHandler handler;

  /**
   * The delegate {@link Provider} which will be set when it is initialized.
   *
   * <p>When it is initialized, {@link #handler} will also be initialized to null. See {@link
   * #set(Provider)} for details.
   */
  private volatile Provider delegate;

  private OptionalProvider(DeferredHandler handler, Provider delegate) {
    this.handler = handler;
    this.delegate = delegate;
  }

  /**
   * Starts with the no-op handler and the sentinel, so handlers can be chained before set() runs.
   */
  static OptionalProvider empty() {
    return new OptionalProvider(NOOP_HANDLER, EMPTY_PROVIDER);
  }

  private static void ignoreProvider(Provider ignored) {}

  private static Object noValue() {
    return null;
  }

  /**
   * handler1 finishes before handler2 starts. Each new handler is chained behind the previous one,
   * so the first one registered runs first.
   */
  private static void handleInOrder(
      DeferredHandler handler1, DeferredHandler handler2, Provider provider) {
    handler1.handle(provider);
    handler2.handle(provider);
  }

  /**
   * Already resolved, so whenAvailable calls handlers at once and set() throws.
   */
  static OptionalProvider of(Provider provider) {
    return new OptionalProvider(null, provider);
  }

  @Override
  public Object get() {
    // On an instance from empty(), this returns null until set() has run.
    return delegate.get();
  }

  // set() must not be called twice
  @SuppressWarnings("unchecked")
  void set(Provider provider) {
    // The sentinel is the only state that set() accepts. A second call throws, and so does any
    // call on an instance made by of().
    if (delegate != EMPTY_PROVIDER) {
      throw new IllegalStateException("provide() can be called only once.");
    }

    DeferredHandler localHandler;
    synchronized (this) {
      // The handler is taken and cleared under the same lock that whenAvailable() chains on, so
      // each waiting handler runs exactly once.
      localHandler = handler;
      handler = null;
      delegate = provider;
    }

    // Handlers run outside the lock, in the order they were registered.
    localHandler.handle(provider);
  }

  @Override
  public void whenAvailable(DeferredHandler deferredHandler) {
    // A single volatile read. Once a real delegate is visible, the handler runs without taking the
    // lock.
    Provider maybeDelegate = delegate;

    if (maybeDelegate != EMPTY_PROVIDER) {
      deferredHandler.handle(maybeDelegate);
      return;
    }

    Provider delegateProvider = null;

    // Recheck under the lock, because set() may have set the delegate after the unlocked read.
    synchronized (this) {
      maybeDelegate = delegate;

      if (maybeDelegate != EMPTY_PROVIDER) {
        delegateProvider = maybeDelegate;
      } else {
        final DeferredHandler previousHandler = handler;
        // Earlier handlers run first, then this one, once set() supplies the provider.
        handler = (provider) -> handleInOrder(previousHandler, deferredHandler, provider);
      }
    }

    if (delegateProvider != null) {
      deferredHandler.handle(maybeDelegate);
    }
  }
}
