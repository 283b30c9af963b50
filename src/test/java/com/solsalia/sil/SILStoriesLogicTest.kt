/*
 * Plain JVM tests call the stories feed parser, the reducer and the composer policy directly.
 * parseFeed turns the JSON fixture into a feed. Each reducer call takes the previous state and one
 * event, so the tests chain them by reassigning state, and SILStoriesReducer.feed reads the feed
 * back out of state.load. Like, follow and delete are each sent as a request and then a
 * confirmation. The request marks the story pending and the confirmation applies the server's
 * values and clears the mark. The policy checks are plain input-to-output pairs.
 */
package com.solsalia.sil

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Stories logic no screen calls yet: the feed parser with the reducer, and the composer policy. */
class SILStoriesLogicTest {
    /**
     * c1 appears in both contacts and following, sara has contact and public stories, and huda has
     * following and public stories. The dedup assertions below rely on these overlaps.
     */
    private val json = """
        {"mine": [{"id": "m1", "can_like": true, "text": "قصتي"}],
         "contacts": [
           {"id": "c1", "author_ref": "sara", "author_name": "سارة", "can_like": true, "like_count": 2},
           {"id": "x1", "author_ref": "omar"},
           {"id": "c2", "author_ref": "sara", "author_name": "سارة", "duration_seconds": 45}],
         "following": [{"id": "f1", "author_ref": "huda", "can_follow": true}, {"id": "c1", "author_ref": "huda"}],
         "public": [{"id": "p1", "author_ref": "sara"}, {"id": "p2", "author_ref": "huda", "can_follow": true}],
         "mine_summary": {"followers_count": 12}}
    """

    @Test fun parsedFeedOpensStepsLikesFollowsAndDeletes() {
        val feed = SILStoriesJson.parseFeed(json)
        // A social id or author keeps only its first section.
        assertEquals(listOf("c1", "x1", "c2"), feed.contacts.map { it.id })
        // Following keeps f1 but drops c1, which is already in contacts. Public drops p1 (sara, in
        // contacts) and p2 (huda, in following). sara's c1 and c2 both stay, so repeats within one
        // section are kept.
        assertEquals(listOf("f1"), feed.following.map { it.id })
        assertTrue(feed.public.isEmpty())
        assertEquals(12, feed.followersCount)
        // The fixture gives c2 45 seconds, but the parsed story has 30.
        assertEquals(30, feed.story("c2")!!.durationSeconds)
        // m1 says can_like true, yet the parsed own story cannot be liked.
        assertFalse(feed.story("m1")!!.canLike)
        assertEquals("قصتي", feed.story("m1")!!.textLayers.single().text)

        var state = SILStoriesReducer.reduce(SILStoriesState(), SILStoriesEvent.Loaded(feed))
        state = SILStoriesReducer.reduce(state, SILStoriesEvent.Open(SILStorySection.CONTACTS, "c1"))
        // x1, by another author, is not in the sequence opened from sara's c1.
        assertEquals(listOf("c1", "c2"), state.viewer!!.storyIds)
        state = SILStoriesReducer.reduce(state, SILStoriesEvent.Next)
        assertEquals("c2", state.viewer!!.storyId)
        // Next past the last story closes the viewer. That result is not kept, so state still
        // views c2.
        assertNull(SILStoriesReducer.reduce(state, SILStoriesEvent.Next).viewer)

        // m1 cannot be liked, so the request leaves the state equal to what it was.
        assertEquals(state, SILStoriesReducer.reduce(state, SILStoriesEvent.LikeRequested("m1")))
        state = SILStoriesReducer.reduce(state, SILStoriesEvent.LikeRequested("c1"))
        // The confirmation's count, 3, replaces the parsed 2, and the confirmation clears c1's
        // pending mark.
        state = SILStoriesReducer.reduce(state, SILStoriesEvent.LikeConfirmed("c1", liked = true, likeCount = 3))
        val liked = SILStoriesReducer.feed(state.load)!!.story("c1")!!
        assertTrue(liked.liked)
        assertEquals(3, liked.likeCount)
        assertTrue(state.pendingLike.isEmpty())

        state = SILStoriesReducer.reduce(state, SILStoriesEvent.FollowRequested("f1"))
        state = SILStoriesReducer.reduce(state, SILStoriesEvent.FollowConfirmed("f1", followed = true))
        assertTrue(SILStoriesReducer.feed(state.load)!!.story("f1")!!.following)

        // c1 is not one of the user's own stories, so deleting it changes nothing. m1, from mine,
        // is gone once the delete is confirmed.
        assertEquals(state, SILStoriesReducer.reduce(state, SILStoriesEvent.DeleteRequested("c1")))
        state = SILStoriesReducer.reduce(state, SILStoriesEvent.DeleteRequested("m1"))
        state = SILStoriesReducer.reduce(state, SILStoriesEvent.DeleteConfirmed("m1"))
        assertNull(SILStoriesReducer.feed(state.load)!!.story("m1"))
        assertTrue(state.pendingDelete.isEmpty())
    }

    @Test fun aFailedRefreshKeepsTheShownFeedAndItsActions() {
        var state = SILStoriesReducer.reduce(SILStoriesState(), SILStoriesEvent.Loaded(SILStoriesJson.parseFeed(json)))
        // An offline failure and an online failure are each tried after a Refresh, and each is
        // checked against the same kept contacts.
        for (offline in listOf(true, false)) {
            state = SILStoriesReducer.reduce(state, SILStoriesEvent.Refresh)
            state = SILStoriesReducer.reduce(state, SILStoriesEvent.Failed(offline))
            assertEquals(listOf("c1", "x1", "c2"), SILStoriesReducer.feed(state.load)!!.contacts.map { it.id })
        }
        // A like still starts after the failures, so the kept feed's actions still work.
        state = SILStoriesReducer.reduce(state, SILStoriesEvent.LikeRequested("c1"))
        assertEquals(setOf("c1"), state.pendingLike)
    }

    @Test fun composerPolicySavesOnlyAllowedMediaAndKeepsOnlyCurrentResults() {
        // Saving needs both media and allowSave. With both, a public audience maps to everyone and
        // friends to contacts. Otherwise the result is deny.
        assertEquals("everyone", SILStoryComposerPolicy.savePolicy(hasMedia = true, allowSave = true, audience = "public"))
        assertEquals("contacts", SILStoryComposerPolicy.savePolicy(hasMedia = true, allowSave = true, audience = "friends"))
        assertEquals("deny", SILStoryComposerPolicy.savePolicy(hasMedia = true, allowSave = false, audience = "public"))
        assertEquals("deny", SILStoryComposerPolicy.savePolicy(hasMedia = false, allowSave = true, audience = "public"))
        assertTrue(SILStoryComposerPolicy.showsMediaSave(true))
        // A publish result is accepted only when both pairs of numbers match and invalidated is
        // false. Changing either pair's second number, or setting invalidated, rejects it.
        assertTrue(SILStoryComposerPolicy.acceptsPublishResult(3, 3, 7, 7, invalidated = false))
        assertFalse(SILStoryComposerPolicy.acceptsPublishResult(3, 4, 7, 7, invalidated = false))
        assertFalse(SILStoryComposerPolicy.acceptsPublishResult(3, 3, 7, 8, invalidated = false))
        assertFalse(SILStoryComposerPolicy.acceptsPublishResult(3, 3, 7, 7, invalidated = true))
        assertTrue(SILStoryComposerPolicy.shouldRefreshCsrf(419, retryAvailable = true))
        assertFalse(SILStoryComposerPolicy.shouldRefreshCsrf(419, retryAvailable = false))
        assertFalse(SILStoryComposerPolicy.shouldRefreshCsrf(403, retryAvailable = true))
    }
}
