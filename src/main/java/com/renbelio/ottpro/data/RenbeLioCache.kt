/*
 * Keeps the logged-in list's catalogue in one in-memory object. Category lists and the flat live
 * channel list are swapped in whole, while VOD and series items are cached per category id in two
 * maps, and putCategoryCache picks between them by ContentType. vodCatalog and seriesCatalog read
 * each map's "all" entry, so they stay null until that key is stored. clear puts every field back
 * to empty.
 */
package com.renbelio.ottpro.data

import com.renbelio.ottpro.data.model.CatalogItem
import com.renbelio.ottpro.data.model.ContentType
import com.renbelio.ottpro.data.model.LiveChannel
import com.renbelio.ottpro.data.model.XtreamCategory

/** The catalogue of the logged-in list, kept in memory and filled by CatalogRefresh. */
object RenbeLioCache {
    var liveCategories: List<XtreamCategory> = emptyList()
    var vodCategories: List<XtreamCategory> = emptyList()
    var seriesCategories: List<XtreamCategory> = emptyList()
    var liveAll: List<LiveChannel> = emptyList()
    var novelasCatalog: List<CatalogItem> = emptyList()

    /** Items per category id; "all" holds the whole catalogue. */
    val vodByCategory: MutableMap<String, List<CatalogItem>> = HashMap()
    /**
     * Same keying as vodByCategory, including the "all" entry that seriesCatalog reads.
     */
    val seriesByCategory: MutableMap<String, List<CatalogItem>> = HashMap()

    val vodCatalog: List<CatalogItem>? get() = vodByCategory["all"]
    val seriesCatalog: List<CatalogItem>? get() = seriesByCategory["all"]

    /**
     * Only SERIES selects the series map, so a LIVE type here is stored in vodByCategory.
     */
    fun putCategoryCache(type: ContentType, categoryId: String, items: List<CatalogItem>) {
        (if (type == ContentType.SERIES) seriesByCategory else vodByCategory)[categoryId] = items
    }

    /** Series categories whose name calls them novelas. */
    fun novelaCategoryIds(): Set<String> =
        seriesCategories.filter { it.categoryName.contains("novela", ignoreCase = true) }
            .map { it.categoryId }.toSet()

    /**
     * Lists are replaced with new empty ones, but the two maps are emptied in place.
     */
    fun clear() {
        liveCategories = emptyList(); vodCategories = emptyList(); seriesCategories = emptyList()
        liveAll = emptyList(); novelasCatalog = emptyList()
        vodByCategory.clear(); seriesByCategory.clear()
    }
}
