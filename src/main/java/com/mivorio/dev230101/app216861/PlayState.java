package com.mivorio.dev230101.app216861;

/**
 * Where AudioService's player is; the name goes out in the STATE_CHANGED broadcast.
 */
enum PlayState {
    /**
     * Renaming a constant changes the string that broadcast receivers get.
     */
    Stopped,
    Preparing,
    Playing,
    Paused
}
