/*
 * Single-method callback whose complete method receives only a success flag.
 */
package com.solsalia.sil

public interface SILStoriesMediaCallback {
    public fun complete(success: Boolean)
}
