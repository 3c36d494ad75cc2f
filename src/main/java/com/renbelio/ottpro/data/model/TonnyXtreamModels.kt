/*
 * Shapes of the list server's JSON, read by Gson through the SerializedName keys, and the app
 * models they map to. Every wire field has a default, so a missing key gives 0 or null rather than
 * failing. The mapping functions then drop entries with a non-positive id or a blank name, trim
 * names and turn other nulls into empty text. VOD items and series share CatalogItem and are told
 * apart by ContentType.
 */
package com.renbelio.ottpro.data.model

import com.google.gson.annotations.SerializedName

enum class ContentType { LIVE, VOD, SERIES }

/**
 * Ids stay strings, matching the category keys used by RenbeLioCache's maps.
 */
data class XtreamCategory(
    @SerializedName("category_id") val categoryId: String = "",
    @SerializedName("category_name") val categoryName: String = ""
)

data class XtreamLiveStream(
    @SerializedName("stream_id") val streamId: Int = 0,
    @SerializedName("name") val name: String? = null,
    @SerializedName("category_id") val categoryId: String? = null,
    @SerializedName("stream_icon") val streamIcon: String? = null,
    @SerializedName("epg_channel_id") val epgChannelId: String? = null
)

data class XtreamVodStream(
    @SerializedName("stream_id") val streamId: Int = 0,
    @SerializedName("name") val name: String? = null,
    @SerializedName("category_id") val categoryId: String? = null,
    @SerializedName("stream_icon") val streamIcon: String? = null,
    @SerializedName("rating") val rating: String? = null,
    @SerializedName("year") val year: String? = null
)

data class XtreamSeries(
    @SerializedName("series_id") val seriesId: Int = 0,
    @SerializedName("name") val name: String? = null,
    @SerializedName("category_id") val categoryId: String? = null,
    @SerializedName("cover") val cover: String? = null,
    @SerializedName("rating") val rating: String? = null,
    @SerializedName("year") val year: String? = null
)

/**
 * categoryId and icon are empty text when the stream gave none, while newsGuideId keeps a missing
 * value as null.
 */
data class LiveChannel(
    val id: Int,
    val name: String,
    val categoryId: String,
    val icon: String,
    /** The guide id that names the station when the channel's own name does not. */
    @JvmField val newsGuideId: String?
)

data class CatalogItem(
    val id: Int,
    val title: String,
    val categoryId: String,
    val imageUrl: String,
    val rating: String,
    val year: String,
    val type: ContentType
)

/** Streams without an id or a name cannot be played or listed and map to null. */
fun XtreamLiveStream.toLiveChannel(): LiveChannel? =
    if (streamId <= 0 || name.isNullOrBlank()) null
    else LiveChannel(streamId, name.trim(), categoryId.orEmpty(), streamIcon.orEmpty(), epgChannelId)

/**
 * For example stream_id 12 with name " News " and no icon gives CatalogItem(12, "News", "", "",
 * "", "", VOD); stream_id 0 gives null.
 */
fun XtreamVodStream.toCatalogItem(): CatalogItem? =
    catalogItem(streamId, name, categoryId, streamIcon, rating, year, ContentType.VOD)

fun XtreamSeries.toCatalogItem(): CatalogItem? =
    catalogItem(seriesId, name, categoryId, cover, rating, year, ContentType.SERIES)

/**
 * Shared by VOD and series so both apply the same drop rule and the same null-to-empty defaults.
 */
private fun catalogItem(id: Int, name: String?, categoryId: String?, image: String?, rating: String?,
                        year: String?, type: ContentType): CatalogItem? =
    if (id <= 0 || name.isNullOrBlank()) null
    else CatalogItem(id, name.trim(), categoryId.orEmpty(), image.orEmpty(), rating.orEmpty(), year.orEmpty(), type)
