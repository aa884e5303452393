package com.mivorio.dev230101.app216861;

/**
 * Whether AudioService holds audio focus; Focused only once the system has granted it.
 */
enum FocusState {
    Focused,
    NoFocus
}
