/*
 * Stacks two render hooks into one composite that nests them. The first hook's preRender runs
 * before the second's, and postRender runs in the reverse order. Composites are cached by
 * identity, so chaining the same pair again returns the same object and does not allocate.
 */
package com.torlenor.mod.client.graphics.core;

import com.torrodex.client.renderer.backend.Primitive;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Combines two preRender/postRender hooks into one, so that effects stack
 * instead of overwriting each other. Combinations are cached per pair.
 */
public final class CustomChain {

    /**
     * Two identity levels: first hook, then second hook, then composite. Hooks are matched by
     * reference, not by equals.
     */
    private static final Map<Primitive.CustomPrimitive, Map<Primitive.CustomPrimitive, Primitive.CustomPrimitive>> cache = new IdentityHashMap<>();

    private CustomChain() {
    }

    /** {@code first} renders outside, {@code second} inside (and undoes inside-out). */
    public static Primitive.CustomPrimitive chain(Primitive.CustomPrimitive first, Primitive.CustomPrimitive second) {
        // A null side yields the other hook. Chaining a hook with itself yields it once, so its
        // effect is not applied twice.
        if (first == null || first == second) {
            return second;
        }
        if (second == null) {
            return first;
        }
        // IdentityHashMap is not thread-safe, so lookup and insert happen under one lock.
        synchronized (cache) {
            Map<Primitive.CustomPrimitive, Primitive.CustomPrimitive> inner = cache.get(first);
            if (inner == null) {
                inner = new IdentityHashMap<>();
                cache.put(first, inner);
            }
            Primitive.CustomPrimitive composite = inner.get(second);
            if (composite == null) {
                composite = new Composite(first, second);
                inner.put(second, composite);
            }
            return composite;
        }
    }

    /**
     * Example: chain(A, chain(B, C)) runs A.pre, B.pre, C.pre and then C.post, B.post, A.post.
     */
    private static final class Composite implements Primitive.CustomPrimitive {

        private final Primitive.CustomPrimitive first;
        private final Primitive.CustomPrimitive second;

        Composite(Primitive.CustomPrimitive first, Primitive.CustomPrimitive second) {
            this.first = first;
            this.second = second;
        }

        @Override
        public void preRender(Primitive p) {
            first.preRender(p);
            second.preRender(p);
        }

        @Override
        public void postRender(Primitive p) {
            second.postRender(p);
            first.postRender(p);
        }
    }
}
