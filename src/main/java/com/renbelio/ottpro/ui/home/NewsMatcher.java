/*
 * Turns channel names into compact keys that map to one of four news stations, and separately
 * scores the quality tag in a raw name. `key` strips accents, lowercases and folds punctuation
 * into spaces. It then drops format and broadcast tags, leading or trailing region tokens (a
 * trailing one stays after a bare "cnn", so "CNN BR" gives "cnnbr"), all spaces and any quality
 * suffix glued to the end. `station` switches on that key. `quality` reads
 * the raw text by itself.
 */
package com.renbelio.ottpro.ui.home;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Estações de notícias + pontuação de qualidade (2160p/UHD...SD).
 */
public final class NewsMatcher {

    private static final Pattern MARKS = Pattern.compile("\\p{M}+");
    private static final Pattern SEPARATORS = Pattern.compile("[^a-z0-9]+");
    private static final Pattern TAGS = Pattern.compile(
            "\\b(?:full hd|ultra hd|sd|hd|fhd|uhd|4k|2160p|1080[pi]?|720p?|480p?|60fps|30fps|"
                    + "h ?26[45]|x26[45]|hevc|avc|tv|canal|canais|channel|ao vivo|live|"
                    + "24 ?h(?:oras)?|backup|alternativo|legendado|dublado)\\b");
    private static final Pattern REGION = Pattern.compile(
            "^(?:(?:[0-9]+|br|brasil|brazil|uk|gb|en|us|pt|ca|usl) +)+|"
                    + "(?<!^cnn)(?: +(?:br|uk|gb|us|en|pt))+$");
    private static final Pattern SPACES = Pattern.compile(" +");
    private static final Pattern SUFFIX = Pattern.compile("(?:fullhd|ultrahd|fhd|uhd|hd|sd|4k|1080p|720p|2160p|h26[45]|24h|tv)+$");

    private static String key(String s) {
        if (s == null) return "";
        // NFKD would turn the superscripts ² and ³ into the digits 2 and 3, so they become spaces
        // first.
        String n = Normalizer.normalize(s.replace("²", " ").replace("³", " "), Normalizer.Form.NFKD);
        n = MARKS.matcher(n).replaceAll("").toLowerCase(Locale.ROOT);
        n = SEPARATORS.matcher(n).replaceAll(" ").trim();
        n = TAGS.matcher(n).replaceAll(" ").trim();
        n = SPACES.matcher(n).replaceAll(" ");
        // This runs after spaces are collapsed, so each region token is separated by exactly one
        // space.
        n = REGION.matcher(n).replaceAll("");
        n = n.replace(" ", "");
        // Example: "CNN Brasil HD" becomes "cnn brasil hd", then loses the "hd" tag and then its
        // spaces, giving "cnnbrasil". A glued tag such as "globonewshd" is handled here and
        // becomes "globonews".
        return SUFFIX.matcher(n).replaceAll("");
    }

    /** 0=CNN 1=BBC 2=GloboNews 3=SBT, -1 se não for destaque de notícias. */
    static int station(String raw) {
        switch (key(raw)) {
            case "cnnbrasil": case "cnnbr": return 0;
            case "bbcnews": case "bbcworldnews": case "bbcworld": case "bbcnews24": return 1;
            case "globonews": return 2;
            case "sbtnews": return 3;
            default: return -1;
        }
    }

    /** 4K=4, FHD=3, HD=2, SD=1, desconhecido=0. */
    static int quality(String raw) {
        String n = raw == null ? "" : raw.toUpperCase(Locale.ROOT);
        // The checks go from highest to lowest because "UHD" and "FHD" both contain "HD" and would
        // otherwise score 2.
        if (n.contains("2160") || n.contains("UHD") || n.contains("4K") || n.contains("ULTRA HD")) return 4;
        if (n.contains("1080") || n.contains("FHD") || n.contains("FULL HD")) return 3;
        if (n.contains("HD") || n.contains("720")) return 2;
        if (n.contains("SD") || n.contains("480")) return 1;
        return 0;
    }
}
