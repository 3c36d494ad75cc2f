/*
 * Classifies a match's free-text status into four ranks, then uses that rank to order lists,
 * choose the status label and score text, and style a row. Status strings pass through key()
 * before any pattern is tried, so accents, case, underscores and hyphens do not change the result.
 * bind is the entry point for a row view: it finds child views by tag and applies the label, text
 * colour, background level, live dot and score.
 */
package com.renbelio.ottpro.ui.home;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/** Status ranking, ordering and binding for football match rows. */
public final class FootballCard {
    /**
     * Every pattern uses word boundaries against the normalized key, so short codes such as HT or
     * FT match only as whole words.
     */
    private static final Pattern LIVE = Pattern.compile("\\b(AO VIVO|LIVE|IN PLAY|IN PROGRESS|EM ANDAMENTO|ANDAMENTO|INTERVALO|HALF TIME|HALFTIME|PRORROGACAO|PENALTIS|INT|PRIMEIRO TEMPO|SEGUNDO TEMPO|[12](?:[º°OªA])?\\s*TEMPO|[12]T|[12]H|HT|ET)\\b");
    private static final Pattern FINISHED = Pattern.compile("\\b(FIM(?! D[OE] (?:PRIMEIRO|1[º°OªA]?)\\s*T)|ENCERRAD[OA]|FINALIZAD[OA]|TERMINAD[OA]|FINAL|FINISHED|FULL TIME|FT|AET)\\b");
    private static final Pattern WAITING = Pattern.compile("\\b(AGUARDANDO|A INICIAR|A COMECAR|EM BREVE|POR INICIAR|POR COMECAR|NAO COMEC[OA]U|PREVIST[OA]|UPCOMING|PRE MATCH|AGENDAD[OA]|PROGRAMAD[OA]|PRE JOGO|NAO INICIAD[OA]|NOT STARTED|SCHEDULED|NS|TBD)\\b");
    private static final Pattern STOPPED = Pattern.compile("\\b(ADIAD[OA]|POSTPONED|SUSPENS[OA]|SUSPENDED|CANCELAD[OA]|CANCELLED|CANCELED|ABANDONAD[OA]|INTERROMPID[OA])\\b");
    /**
     * Used with matches(), so the whole key must be a clock such as 45', 90+3' or 12 MIN.
     */
    private static final Pattern CLOCK = Pattern.compile("[0-9]{1,3}(?:\\+[0-9]+)?\\s*(?:['’′]|MIN(?:UTOS?)?)");
    /**
     * One to three digits and nothing else, checked against the trimmed score text.
     */
    private static final Pattern GOALS = Pattern.compile("[0-9]{1,3}");

    /** Accents and provider case/decoration never create another visual state. */
    static String key(String value) {
        // For example, "Full-Time" becomes "FULL TIME" and "Prorrogação" becomes "PRORROGACAO";
        // null becomes an empty string.
        return value == null ? "" : Normalizer.normalize(value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "").trim().toUpperCase(Locale.ROOT).replace('_', ' ').replace('-', ' ');
    }

    /** 0 live, 1 waiting, 2 finished, 3 unknown/stopped (least urgent). */
    static int rank(String status) {
        String key = key(status);
        // The order settles overlaps: a stopped word beats everything, so "SUSPENSO" wins even
        // when a live word is also present, and text matching no pattern, including an empty key,
        // falls to 3. FIM before a first-half word, as in "Fim do 1º tempo", is the interval and
        // not a finished word.
        if (STOPPED.matcher(key).find()) return 3;
        if (FINISHED.matcher(key).find()) return 2;
        if (WAITING.matcher(key).find()) return 1;
        return LIVE.matcher(key).find() || CLOCK.matcher(key).matches() ? 0 : 3;
    }

    /** Only treat an absent status as waiting when the provider sent a kickoff to show. */
    static int rank(MatchItem match) {
        // An empty status with a time such as 20:00 ranks 1; an empty status with an empty time
        // goes through the string path and ranks 3.
        return match.getStatus().trim().isEmpty() && !match.getTime().trim().isEmpty() ? 1 : rank(match.getStatus());
    }

    /** Stable priority: live, then waiting, then finished, then unknown. */
    public static List<MatchItem> ordered(List<MatchItem> source) {
        // Empty, single and already ordered lists are returned as the same instance, so callers
        // get back the list they passed, not a copy.
        if (source.size() < 2) return source;
        List<List<MatchItem>> buckets = Arrays.asList(new ArrayList<MatchItem>(), new ArrayList<MatchItem>(),
                new ArrayList<MatchItem>(), new ArrayList<MatchItem>());
        int last = -1;
        boolean sorted = true;
        for (MatchItem match : source) {
            int rank = rank(match);
            buckets.get(rank).add(match);
            // A drop in rank means the input was out of order; equal ranks in a row are fine.
            if (rank < last) sorted = false;
            last = rank;
        }
        if (sorted) return source;
        List<MatchItem> result = new ArrayList<MatchItem>(source.size());
        // Concatenating the buckets in rank order keeps input order within each rank; for example,
        // ranks 2, 0, 1, 0 come out as 0, 0, 1, 2, with the two live rows in their original order.
        for (List<MatchItem> bucket : buckets) result.addAll(bucket);
        return result;
    }

    static String label(MatchItem match) {
        if (match == null) return "SEM PARTIDAS";
        // Kept with its accents for display; only the key copy is compared.
        String status = match.getStatus().trim().toUpperCase(Locale.ROOT);
        switch (rank(match)) {
            case 0:
                String key = key(status);
                // Interval statuses get their own live label, a bare clock such as 67' becomes "AO
                // VIVO · 67'", and other live words give just "AO VIVO".
                return key.equals("HT") || key.equals("INT") || key.equals("HALF TIME") || key.equals("HALFTIME")
                        || key.contains("INTERVALO") ? "AO VIVO · INTERVALO"
                        : CLOCK.matcher(key).matches() ? "AO VIVO · " + status : "AO VIVO";
            case 1:
                return "AGUARDANDO";
            case 2:
                return "ENCERRADO";
            default:
                // Unknown or stopped statuses are shown as given, upper-cased, unless they are
                // empty or the literal NULL.
                return status.isEmpty() || status.equals("NULL") ? "STATUS INDISPONÍVEL" : status;
        }
    }

    /** Scores are scoreboard data only for real live/finished rows; schedules never become fake 0–0 games. */
    public static boolean hasScore(MatchItem match) {
        int rank = rank(match);
        return (rank == 0 || rank == 2) && GOALS.matcher(match.getScoreHome().trim()).matches()
                && GOALS.matcher(match.getScoreAway().trim()).matches();
    }

    static String score(MatchItem match) {
        if (match == null) return "";
        // With a score this gives, for example, "2–1" with an en dash; live or finished rows
        // without numeric scores show a lone dash, and waiting or unknown rows show X.
        return hasScore(match) ? match.getScoreHome().trim() + "\u2013" + match.getScoreAway().trim()
                : rank(match) == 0 || rank(match) == 2 ? "\u2013" : "X";
    }

    public static void bind(View row, MatchItem match) {
        TextView status = row.findViewWithTag("match_status");
        TextView versus = row.findViewWithTag("match_versus");
        if (status != null) {
            status.setText(label(match));
            // A null match is styled as rank 3, which matches its "SEM PARTIDAS" label.
            int rank = match == null ? 3 : rank(match);
            boolean live = rank == 0;
            // The level is rank + 1, giving 1 for live through 4 for unknown, stopped or no match.
            status.getBackground().setLevel(rank + 1);
            switch (rank) {
                case 0:
                    status.setTextColor(0xffe8fff1);
                    break;
                case 1:
                    status.setTextColor(0xffffc62e);
                    break;
                case 2:
                    status.setTextColor(0xffff939a);
                    break;
                default:
                    status.setTextColor(0xffdadde3);
            }
            // The activated flag records whether the dot is present, so the drawable is only
            // replaced when the live state flips, not on every bind.
            if (status.isActivated() != live) {
                status.setActivated(live);
                Drawable dot = null;
                if (live) {
                    int size = Math.round(8 * status.getResources().getDisplayMetrics().density);
                    GradientDrawable color = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                            new int[]{0xffeffff3, 0xff70ff9e, 0xff21c761});
                    color.setShape(GradientDrawable.OVAL);
                    // Bounds are set by hand because a compound drawable is drawn at its own
                    // bounds; the size is 8 dp converted to pixels.
                    color.setBounds(0, 0, size, size);
                    dot = color;
                }
                // Live rows get a round gradient dot before the label; other states get none.
                status.setCompoundDrawablesRelative(dot, null, null, null);
            }
        }
        if (versus != null) versus.setText(score(match));
    }
}
