/*
 * Holds one catalog title decoded with kotlinx.serialization, where every field has a default, and
 * turns it into an ordered playback queue. The visibility and status checks feed availability.
 * Availability gates only the non-series path of queue. Series queues are built from seasons and
 * episodes alone, ignoring featureVideo.
 */
package com.drataro.streaming

import kotlinx.serialization.Serializable

@Serializable
data class Title(
    val id: String = "",
    val slug: String = "",
    val title: String = "",
    val type: String = "series",
    val description: String = "",
    val synopsis: String = "",
    val year: Int? = null,
    val status: String = "",
    val visibility: String = "public",
    val isReleased: Boolean = false,
    val singleSeries: Boolean = false,
    val seasonId: String? = null,
    val classification_code: String? = null,
    val classification_label: String? = null,
    val classification_image: String? = null,
    val descriptors: List<String> = emptyList(),
    val genres: List<String> = emptyList(),
    val tags: List<String> = emptyList(),
    val availability_text: String? = null,
    @Serializable(with = AssetsSerializer::class)
    val assets: Map<String, Asset> = emptyMap(),
    val seasons: List<Season> = emptyList(),
    val featureVideo: Video? = null,
    val trailers: List<ExtraVideo> = emptyList(),
    val extras: List<ExtraVideo> = emptyList(),
    val recommendations: List<Title> = emptyList(),
) {
    /**
     * Visible only when visibility is exactly "public" and status is none of hidden, draft or
     * deleted, so an empty status passes.
     */
    fun visible(): Boolean = visibility == "public" && status !in setOf("hidden", "draft", "deleted")
    fun available(): Boolean = visible() && isReleased

    fun queue(): List<PlaybackItem> {
        if (type == "series") {
            // Takes released seasons in number order, each contributing its released, unblocked
            // episodes with a non-blank videoId, in episode order. That filter is what lets
            // episode.video!! below hold. Labels pad to two digits, so episode 5 titled Pilot
            // gives "E05: Pilot".
            return seasons.filter { it.isReleased }.sortedBy { it.number }.flatMap { season ->
                season.episodes.filter { it.isReleased && !it.blockedBySeason && !it.video?.videoId.isNullOrBlank() }
                    .sortedBy { it.number }
                    .map { episode ->
                        PlaybackItem(
                            id = episode.id,
                            titleSlug = slug,
                            seriesTitle = title,
                            label = "E${episode.number.toString().padStart(2, '0')}: ${episode.title}",
                            season = season.number,
                            number = episode.number,
                            video = episode.video!!,
                            episode = true,
                        )
                    }
            }
        }
        // Any type other than "series" reaches here. The feature video counts only if the title is
        // available and its videoId is non-blank; otherwise the queue is empty.
        val video = featureVideo?.takeIf { available() && !it.videoId.isNullOrBlank() }
        return video?.let {
            // The single item uses season and number 0, and its id falls back to slug when id is
            // blank.
            listOf(
                PlaybackItem(
                    id = id.ifBlank { slug },
                    titleSlug = slug,
                    seriesTitle = title,
                    label = title,
                    season = 0,
                    number = 0,
                    video = it,
                ),
            )
        } ?: emptyList()
    }
}
