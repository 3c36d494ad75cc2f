package com.renbelio.ottpro.ui.home

/** One broadcast listed for a match; a name may hold several channels split by •, ; or |. */
data class MatchChannel(val name: String? = null)

/** One row of the match agenda that the panel serves (api/matches.php). */
data class MatchItem(
    val home: String = "",
    val away: String = "",
    val time: String = "",
    val status: String = "",
    val scoreHome: String = "",
    val scoreAway: String = "",
    val channels: List<MatchChannel> = emptyList(),
    /** The teams' crest image URLs. */
    val homeLogo: String = "",
    val awayLogo: String = ""
)
