package com.mivorio.dev230101.app216861;

import java.util.concurrent.atomic.AtomicInteger;

// Request codes for pending intents: each one must differ so one intent's extras never replace another's.
final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    static int next() {
        // The first id is 1. The atomic increment keeps ids distinct across threads within one
        // process.
        return lastId.incrementAndGet();
    }
}
