/*
 * Turns a stories JSON document into an SILStoriesFeed. parseFeed reads the four section arrays in
 * a fixed order and passes contacts, following and public the same id and author sets, so an
 * earlier section claims an id or author before later sections see it, while mine is parsed
 * without them. parseSection drops malformed entries, clamps or truncates each field and builds
 * SILStory values, calling parseTextLayers for the overlay text.
 */
package com.solsalia.sil

import java.util.LinkedHashSet
import java.util.Locale
import kotlin.jvm.JvmStatic
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * JSON parser for the stories feed.
 *
 * A social story id and a social author may each appear in only one of the
 * contacts, following and public sections.
 */
object SILStoriesJson {
    @JvmStatic
    @Throws(JSONException::class)
    fun parseFeed(json: String): SILStoriesFeed {
        // Blank input parses as an empty object and gives an empty feed, while malformed JSON
        // throws JSONException.
        val root = JSONObject(json.ifBlank { "{}" })
        val socialIds = LinkedHashSet<String>()
        val socialAuthors = LinkedHashSet<String>()
        val mine = parseSection(root.optJSONArray("mine"), SILStorySection.MINE, null, null)
        // Order matters here: the sets are shared, so a duplicate id or author in contacts hides
        // later copies in following and public, and this keeps the feed's unique-id check from
        // failing.
        val contacts = parseSection(root.optJSONArray("contacts"), SILStorySection.CONTACTS, socialIds, socialAuthors)
        val following = parseSection(root.optJSONArray("following"), SILStorySection.FOLLOWING, socialIds, socialAuthors)
        val public = parseSection(root.optJSONArray("public"), SILStorySection.PUBLIC, socialIds, socialAuthors)
        // This is null without a mine_summary object or its followers_count key, and a present but
        // non-numeric value gives 0.
        val followersCount =
            root.optJSONObject("mine_summary")
                ?.let { summary -> if (summary.has("followers_count")) summary.safeNonNegativeInt("followers_count") else null }
        return SILStoriesFeed(mine, contacts, following, public, followersCount)
    }

    private fun parseSection(array: JSONArray?, section: SILStorySection,
                             seenIds: MutableSet<String>?, seenAuthors: MutableSet<String>?
    ): List<SILStory> {
        if (array == null) return emptyList()
        val result = ArrayList<SILStory>()
        val sectionAuthors = LinkedHashSet<String>()
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            // toString lets a numeric id such as 42 be used as "42".
            val id = item.opt("id")?.toString()?.trim().orEmpty()
            if (id.isBlank() || id.length > 160) continue
            // The id is recorded before the author check, so a story later skipped for its author
            // still claims its id.
            if (seenIds != null && !seenIds.add(id)) continue
            val mine = section == SILStorySection.MINE || item.optBoolean("mine", false)
            // Overlong author values become empty instead of truncated, so they count as absent
            // below.
            val authorRef = item.optString("author_ref", "").trim().let { if (it.length > 512) "" else it }
            val authorKey = item.optString("author_key", "").trim().let { if (it.length > 256) "" else it }
            val following = item.optBoolean("following", false) && authorRef.isNotBlank()
            // Following is offered only in following and public, never for a story marked mine,
            // and only with an author_ref.
            val followCandidate = section in setOf(SILStorySection.FOLLOWING, SILStorySection.PUBLIC) &&
                !mine && authorRef.isNotBlank() && item.optBoolean("can_follow", false)
            val likeCandidate = !mine && item.optBoolean("can_like", false)
            // The default is 7 seconds; for example, 45 becomes 30 and 1 becomes 3.
            val durationSeconds = item.optInt("duration_seconds", 7).coerceIn(3, 30)
            val authorRunId = item.opt("author_run_id")?.toString()?.trim().orEmpty()
            val stableIdentity = authorRunId.ifBlank { authorRef }.ifBlank { authorKey }.ifBlank { index.toString() }
            // For example, a blank author_run_id and author_ref "r1" give the section's wire name,
            // a colon and "r1". An identity over 256 characters falls back to the story id, and
            // with no author data the array index is used.
            val identity = section.wireName + ":" + (if (stableIdentity.length <= 256) stableIdentity else id)
            // The prefixes keep an author_ref and an author_key with the same text apart.
            val sectionAuthor = when {
                authorRef.isNotBlank() -> "ref:$authorRef"
                authorKey.isNotBlank() -> "key:$authorKey"
                else -> ""
            }
            // Skip an author already claimed by an earlier social section.
            if (sectionAuthor.isNotBlank() && sectionAuthor !in sectionAuthors &&
                sectionAuthor in (seenAuthors ?: emptySet())
            ) {
                continue
            }
            // Stories by one author within a section are all kept, because the skip above applies
            // only to authors first seen in another section; mine has no shared set and never
            // blocks later sections.
            if (sectionAuthor.isNotBlank()) {
                sectionAuthors.add(sectionAuthor)
                seenAuthors?.add(sectionAuthor)
            }
            // Overlong avatar and media URLs become empty, while text fields are cut to their
            // limit. An unknown media type becomes text, and liked is kept only where liking is
            // allowed.
            result += SILStory(
                id = id,
                section = section,
                authorRunId = identity,
                authorName = item.optString("author_name", "مستخدم صِل").trim().ifBlank { "مستخدم صِل" }.take(160),
                authorAvatar = item.optString("author_avatar", "").takeIf { it.length <= 2_048 }.orEmpty(),
                legacyAuthorKey = authorKey,
                authorRef = authorRef,
                mediaType = item.optString("media_type", "text").lowercase().takeIf { it in setOf("text", "image", "video", "audio") } ?: "text",
                mediaUrl = item.optString("media_url", "").takeIf { it.length <= 4_096 }.orEmpty(),
                thumbnailUrl = item.optString("thumbnail_url", "").takeIf { it.length <= 4_096 }.orEmpty(),
                text = item.optString("text", "").take(4_000),
                textLayers = parseTextLayers(item),
                backgroundColor = item.optString("background_color", "#111214").take(16),
                createdTimestamp = item.optLong("created_ts", 0L).coerceAtLeast(0L),
                durationSeconds = durationSeconds,
                viewCount = item.safeNonNegativeInt("view_count"),
                likeCount = item.safeNonNegativeInt("like_count"),
                viewed = item.optBoolean("viewed", false),
                liked = likeCandidate && item.optBoolean("liked", false),
                following = following,
                canLike = likeCandidate,
                canFollow = followCandidate,
                mine = mine,
                captureProtected = item.optBoolean("capture_protection", false),
                rawJson = item.toString(),
            )
        }
        return result
    }

    /**
     * Parses up to 24 text layers, falling back to the top-level text fields
     * as a single layer when none are present.
     */
    private fun parseTextLayers(item: JSONObject): List<SILStoryTextLayer> {
        val layers = mutableListOf<SILStoryTextLayer>()
        val rawLayers = item.optJSONArray("text_layers") ?: JSONArray()
        // At most the first 24 entries are read, and blank ones still use up that quota.
        for (index in 0 until minOf(rawLayers.length(), 24)) {
            val layer = rawLayers.optJSONObject(index) ?: continue
            val text = layer.optString("text", "").trim().take(4_000)
            if (text.isBlank()) continue
            layers += SILStoryTextLayer(
                text = text,
                xPercent = layer.optInt("x", 50).coerceIn(0, 100),
                yPercent = layer.optInt("y", 50).coerceIn(0, 100),
                scalePercent = layer.optInt("scale", 100).coerceIn(50, 250),
                rotationDegrees = layer.optInt("rotation", 0).coerceIn(-360, 360),
                color = layer.optString("color", "#FFFFFF").take(16),
                background = layer.optString("background", "transparent").take(16),
                font = layer.optString("font", "cairo").lowercase().take(24),
                bold = layer.optBoolean("bold", true),
                direction = layer.optString("direction", "auto").lowercase()
                    .takeIf { it in setOf("auto", "rtl", "ltr") } ?: "auto",
            )
        }
        if (layers.isNotEmpty()) return layers

        // Records without text layers keep their text in the top-level fields.
        val fallbackText = item.optString("text", "").trim().take(4_000)
        if (fallbackText.isBlank()) return emptyList()
        // The fallback layer sets only position, scale, color and font, so its other fields keep
        // the constructor's defaults.
        return listOf(
            SILStoryTextLayer(
                text = fallbackText,
                xPercent = item.optInt("text_x", 50).coerceIn(0, 100),
                yPercent = item.optInt("text_y", 50).coerceIn(0, 100),
                scalePercent = item.optInt("text_scale", 100).coerceIn(50, 250),
                color = item.optString("text_color", "#FFFFFF").take(16),
                font = item.optString("text_font", "cairo").lowercase().take(24),
            )
        )
    }
}

/**
 * A missing key gives 0, negatives clamp to 0, and values above Int.MAX_VALUE, such as 5000000000,
 * clamp to it.
 */
private fun JSONObject.safeNonNegativeInt(key: String): Int =
    optLong(key, 0L).coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
