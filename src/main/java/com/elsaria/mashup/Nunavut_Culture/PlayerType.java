/*
 * A single-constant enum; STREAM is the only value defined.
 */
package com.elsaria.mashup.Nunavut_Culture;

public enum PlayerType {
    STREAM
}
