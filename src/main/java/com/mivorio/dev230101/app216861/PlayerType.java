/*
 * Names a kind of player; STREAM is its only value.
 */
package com.mivorio.dev230101.app216861;

public enum PlayerType {
    STREAM
}
