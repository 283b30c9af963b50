/*
 * Holds a parsed stories feed as four section lists plus an optional follower count, validates
 * them on construction, and offers lookup and copy helpers that act on every section.
 */
package com.solsalia.sil

/** Stories split into the feed's four sections. */
data class SILStoriesFeed(
    val mine: List<SILStory> = emptyList(),
    val contacts: List<SILStory> = emptyList(),
    val following: List<SILStory> = emptyList(),
    val public: List<SILStory> = emptyList(),
    /** Follower count for the "mine" section; null when the feed carries none. */
    val followersCount: Int? = null,
) {
    /**
     * A null count skips this check, and a negative one throws IllegalArgumentException.
     */
    init {
        followersCount?.let {
            require(it >= 0) { "Follower count cannot be negative" }
        }
        // Mine is left out, so a mine story may share an id with a social one, while contacts "a"
        // plus public "a" throws.
        require(
            (contacts.map(SILStory::id) +
                following.map(SILStory::id) +
                public.map(SILStory::id))
                .let { it.distinct().size == it.size },
        ) { "A social story may appear in only one section" }
    }

    val all: List<SILStory> get() = mine + contacts + following + public

    /**
     * Mine is searched first, so a mine story wins over a social story with the same id.
     */
    fun story(id: String): SILStory? = all.firstOrNull { it.id == id }

    fun section(kind: SILStorySection): List<SILStory> = when (kind) {
        SILStorySection.MINE -> mine
        SILStorySection.CONTACTS -> contacts
        SILStorySection.FOLLOWING -> following
        SILStorySection.PUBLIC -> public
    }

    /**
     * Every id match in any section is replaced, and with no match the copy equals this feed.
     */
    fun replacing(updated: SILStory): SILStoriesFeed = copy(
        mine = mine.map { if (it.id == updated.id) updated else it },
        contacts = contacts.map { if (it.id == updated.id) updated else it },
        following = following.map { if (it.id == updated.id) updated else it },
        public = public.map { if (it.id == updated.id) updated else it },
    )

    fun removing(id: String): SILStoriesFeed = copy(
        mine = mine.filterNot { it.id == id },
        contacts = contacts.filterNot { it.id == id },
        following = following.filterNot { it.id == id },
        public = public.filterNot { it.id == id },
    )
}
