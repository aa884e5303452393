package com.mivorio.dev230101.app216861;

/**
 * Holds the tick that toggles a label; the screen creates it but nothing starts it yet.
 */
final class BlinkTimer {
    private final Runnable tick;

    /**
     * Only stores the runnable; nothing in this class ever calls it.
     */
    BlinkTimer(Runnable tick) {
        this.tick = tick;
    }
}
