/*
 * Debounces typing: each text change cancels the pending filter runnable and reposts it 250 ms
 * later, so the filter runs once, on the handler's thread, after typing pauses.
 */
package com.renbelio.ottpro.ui.home;

import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;

class SearchWatcher implements TextWatcher {
    final Handler handler;
    final Runnable filter;
    SearchWatcher(Handler handler, Runnable filter) { this.handler = handler; this.filter = filter; }
    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    @Override public void afterTextChanged(Editable s) {}
    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Removing first keeps at most one pending filter; e.g. three keystrokes 100 ms apart run
        // it once, 250 ms after the last.
        handler.removeCallbacks(filter);
        handler.postDelayed(filter, 250L);
    }
}
