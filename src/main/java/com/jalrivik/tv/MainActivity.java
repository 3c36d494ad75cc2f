/*
 * Host of the music screen, started from home's Spotify card: it keeps the Repository, builds
 * the page (root and its vertical body) that MusicScreen fills, gives rows, columns and messages,
 * and runs the leave and resume hooks that the screen registers when it goes to the background
 * and comes back.
 */
package com.jalrivik.tv;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

public final class MainActivity extends Activity {
    Repository repo;
    FrameLayout root;
    LinearLayout body;
    Runnable leaveScreen, resumeScreen;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        repo = new Repository(this);
        new MusicScreen(this).show();
    }

    /** A new page named name: the previous page's hooks are dropped. */
    void page(String name, boolean dark) {
        leaveScreen = null; resumeScreen = null;
        root = new FrameLayout(this); root.setTag(name); root.setBackgroundColor(dark ? 0xff0b1a13 : 0xff1d3a2c);
        body = column(); root.addView(body, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); setContentView(root);
    }

    LinearLayout row() { LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); return row; }

    LinearLayout column() { LinearLayout column = new LinearLayout(this); column.setOrientation(LinearLayout.VERTICAL); return column; }

    void message(String text) { Toast.makeText(this, text, Toast.LENGTH_SHORT).show(); }

    /** The music screen is this host's only page, so going home leaves it. */
    void home(boolean animate) { finish(); }

    @Override protected void onPause() { super.onPause(); if (leaveScreen != null) leaveScreen.run(); }

    @Override protected void onResume() { super.onResume(); if (resumeScreen != null) resumeScreen.run(); }
}
