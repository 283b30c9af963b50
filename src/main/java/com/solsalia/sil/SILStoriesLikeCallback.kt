/*
 * Single-method callback whose complete method receives a success flag, a liked flag and a like
 * count.
 */
package com.solsalia.sil

public interface SILStoriesLikeCallback {
    public fun complete(success: Boolean, liked: Boolean, likeCount: Int)
}
