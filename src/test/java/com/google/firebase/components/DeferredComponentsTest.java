/*
 * Checks both deferred helpers by recording every provider call in the shared calls list: LazySet
 * must resolve nothing before its first get() and must resolve later additions at once, and
 * OptionalProvider must hold handlers in order until set(), run later ones immediately and refuse
 * a second set().
 */
package com.google.firebase.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.google.firebase.inject.Provider;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DeferredComponentsTest {

    private final List<String> calls = new ArrayList<>();

    /**
     * Resolving appends the value, so the list's size counts resolutions and its order shows the
     * order they ran in.
     */
    private Provider provider(String value) {
        return () -> {
            calls.add(value);
            return value;
        };
    }

    @Test
    @SuppressWarnings("unchecked")
    public void setResolvesPendingProvidersOnFirstGetAndLaterOnesAtOnce() {
        LazySet set = LazySet.fromCollection(new HashSet<>(Arrays.asList(provider("a"), provider("b"))));
        set.add(provider("c"));
        // Providers given at construction or added before the first get() stay pending.
        assertEquals(0, calls.size());

        Set values = set.get();
        assertEquals(new HashSet<>(Arrays.asList("a", "b", "c")), values);
        assertEquals(3, calls.size());
        set.get();
        // A second get() finds the set already built, so nothing resolves again.
        assertEquals(3, calls.size());

        set.add(provider("d"));
        // After the first get(), add() resolves at once, with no further get().
        assertEquals(4, calls.size());
        assertEquals(4, set.get().size());
        // values is a read-only view, so writing through it throws.
        assertThrows(UnsupportedOperationException.class, () -> values.add("e"));
    }

    @Test
    public void deferredRunsEarlierHandlersInOrderOnceAndRefusesASecondProvider() {
        OptionalProvider deferred = OptionalProvider.empty();
        assertNull(deferred.get());
        deferred.whenAvailable(p -> calls.add("first " + p.get()));
        deferred.whenAvailable(p -> calls.add("second " + p.get()));
        // Handlers given before set() are chained, not run.
        assertEquals(0, calls.size());

        deferred.set(() -> "x");
        assertEquals(Arrays.asList("first x", "second x"), calls);
        assertEquals("x", deferred.get());
        deferred.whenAvailable(p -> calls.add("third " + p.get()));
        // Once set, whenAvailable runs the new handler right away.
        assertEquals("third x", calls.get(2));
        assertThrows(IllegalStateException.class, () -> deferred.set(() -> "y"));
    }

    @Test
    public void deferredMadeWithAProviderIsSetFromTheStart() {
        OptionalProvider deferred = OptionalProvider.of(() -> "ready");
        assertEquals("ready", deferred.get());
        deferred.whenAvailable(p -> calls.add("handled " + p.get()));
        assertEquals(Arrays.asList("handled ready"), calls);
        assertThrows(IllegalStateException.class, () -> deferred.set(() -> "y"));
    }
}
