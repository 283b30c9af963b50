/*
 * Declares the stories operations an implementation must provide. Delete, bitmap, video, like and
 * follow report completion through callback objects rather than return values.
 */
package com.solsalia.sil

import android.widget.FrameLayout

internal interface SILStoriesBridge {
    fun close(compose: Boolean, changed: Boolean)

    fun deleteStory(storyId: String, callback: SILStoriesDeleteCallback)

    fun retry()

    fun recordView(storyId: String)

    /**
     * maxWidth and maxHeight bound the requested bitmap size.
     */
    fun loadBitmap(source: String, maxWidth: Int, maxHeight: Int, callback: SILStoriesBitmapCallback)

    fun attachVideo(rawStoryJson: String, container: FrameLayout, callback: SILStoriesMediaCallback)

    fun releaseViewerMedia()

    fun setLike(storyId: String, liked: Boolean, callback: SILStoriesLikeCallback)

    fun setFollow(authorRef: String, followed: Boolean, callback: SILStoriesFollowCallback)

    fun setCaptureProtected(protectedContent: Boolean)
}
