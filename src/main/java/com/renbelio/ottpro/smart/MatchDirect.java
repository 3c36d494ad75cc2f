/*
 * Keeps a match object as a tag under a keyed id on card views and opens that match's broadcasts
 * from a card's tag.
 */
package com.renbelio.ottpro.smart;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import com.renbelio.ottpro.ui.home.MatchBroadcasts;
import com.renbelio.ottpro.ui.home.MatchItem;

public final class MatchDirect {
    /**
     * Looks up the "card_match" id by name at runtime; getIdentifier gives 0 when no such id
     * exists.
     */
    static int key(View view) { return view.getResources().getIdentifier("card_match", "id", view.getContext().getPackageName()); }
    /**
     * Does nothing when no child with that id is found.
     */
    public static void bind(View card, Object match) { View view = card.findViewById(key(card)); if (view != null) view.setTag(key(card), match); }
    static void notice(Activity activity, String message) { Toast.makeText(activity, message, Toast.LENGTH_LONG).show(); }
    /**
     * A tag that is not a MatchItem throws ClassCastException.
     */
    public static void open(Activity activity, View card) { MatchBroadcasts.open(activity, (MatchItem) card.getTag(key(card))); }
}
