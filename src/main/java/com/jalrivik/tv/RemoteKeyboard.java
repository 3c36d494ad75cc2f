/*
 * Shows a dialog keyboard that a TV remote can drive to edit the text of a target EditText. The
 * constructor copies the target's text, selection, input type and masking into a separate draft
 * field, and every key edits only that draft at its current selection. Concluir writes the draft
 * back, sets confirmed and dismisses. A dialog cancel, such as the back key, also writes the draft
 * back but leaves confirmed false. Cancelar dismisses without copying anything. The dismiss
 * listener runs the done callback only after Concluir, and callers open the dialog through show().
 */
package com.jalrivik.tv;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class RemoteKeyboard {
    final Dialog dialog;
    final EditText target;
    final EditText draft;
    final LinearLayout keys;
    /**
     * Holds the key buttons of the current grid; buildKeys refills it, and show focuses its first
     * entry.
     */
    final List<Button> letters = new ArrayList<>();
    /**
     * Read by buildKeys; the ABC and #+= buttons flip these and then rebuild the grid.
     */
    boolean upper;
    boolean symbols;
    /**
     * Set only by the Concluir action, so the dismiss listener can tell a confirmed close from the
     * other ways of closing.
     */
    boolean confirmed;
    RemoteKeyboard(EditText target, Runnable done) {
        this.target = target;
        Context context = target.getContext();
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(px(18), px(12), px(18), px(12));
        root.setBackground(new CinemaStyle.Surface(0xff1db954, px(18), false));
        root.setTag("remote-keyboard");
        TextView title = new TextView(context);
        // A target without a hint falls back to a fixed title.
        title.setText(target.getHint() == null ? "Digite seu texto" : target.getHint());
        title.setTextColor(Color.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(18));
        root.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(30)));
        draft = new EditText(context);
        draft.setTag("remote-keyboard-input");
        draft.setSingleLine(true);
        // Copying the input type and transformation method keeps a masked field, such as a
        // password, masked in the draft too.
        draft.setInputType(target.getInputType());
        draft.setTransformationMethod(target.getTransformationMethod());
        // The draft never asks for the system keyboard on focus; text arrives only through the key
        // buttons.
        draft.setShowSoftInputOnFocus(false);
        draft.setText(target.getText());
        draft.setTextColor(Color.WHITE);
        draft.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(17));
        draft.setPadding(px(10), 0, px(10), 0);
        draft.setBackground(new CinemaStyle.Surface(0xff2b5c3e, px(8), false));
        // getSelectionStart and getSelectionEnd return -1 when the target has no cursor, so both
        // are clamped to 0.
        draft.setSelection(Math.max(0, target.getSelectionStart()), Math.max(0, target.getSelectionEnd()));
        root.addView(draft, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(40)));
        keys = new LinearLayout(context);
        keys.setOrientation(LinearLayout.VERTICAL);
        root.addView(keys);
        buildKeys();
        LinearLayout controls = new LinearLayout(context);
        Button caps = button("ABC", "remote-key-caps", () -> { upper = !upper; buildKeys(); });
        Button symbolsButton = button("#+=", "remote-key-symbols", () -> { symbols = !symbols; buildKeys(); });
        Button space = button("Espaço", "remote-key-space", () -> insert(" "));
        Button delete = button("Apagar", "remote-key-delete", this::erase);
        Button cancel = button("Cancelar", "remote-key-cancel", dialog::dismiss);
        Button finish = button("Concluir", "remote-key-done", () -> {
            target.setText(draft.getText());
            // The cursor is clamped to the target's length because the text stored by setText can
            // end up shorter than the draft.
            target.setSelection(Math.min(draft.getSelectionStart(), target.length()));
            confirmed = true;
            dialog.dismiss();
        });
        // Each of the six controls has width 0 and weight 1, so they split the row equally.
        for (Button button : new Button[]{caps, symbolsButton, space, delete, cancel, finish}) {
            controls.addView(button, new LinearLayout.LayoutParams(0, px(38), 1));
        }
        root.addView(controls);
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        // A transparent window lets the rounded Surface background show at its corners.
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // FLAG_ALT_FOCUSABLE_IM, together with the hidden soft-input state, keeps the system input
        // method from attaching to this dialog window.
        window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // A cancel keeps the draft's edits without confirming, and it writes to the target only
        // while the target is still attached.
        dialog.setOnCancelListener(event -> {
            if (target.isAttachedToWindow()) {
                target.setText(draft.getText());
                target.setSelection(Math.min(draft.getSelectionStart(), target.length()));
            }
        });
        // This listener runs on every close path, because cancel also ends in dismiss. Turning off
        // soft input on the target stops the refocus from opening the system keyboard.
        dialog.setOnDismissListener(event -> {
            target.setShowSoftInputOnFocus(false);
            if (target.isAttachedToWindow()) {
                target.requestFocus();
                if (confirmed) done.run();
            }
        });
    }
    int px(float value) { return DisneyUi.px(target.getContext(), value); }
    /**
     * Creates a styled button with a generated id and runs the given action on each click.
     */
    Button button(String label, String tag, Runnable action) {
        Button button = new Button(target.getContext());
        button.setId(View.generateViewId());
        button.setTag(tag); button.setText(label); button.setAllCaps(false);
        button.setTextColor(Color.WHITE); button.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(14));
        button.setMinWidth(0); button.setMinimumWidth(0); button.setMinHeight(0); button.setMinimumHeight(0);
        button.setPadding(px(3), 0, px(3), 0);
        button.setBackground(new CinemaStyle.Surface(0xff1a7040, px(7), false));
        button.setOnClickListener(event -> action.run()); return button;
    }
    void buildKeys() {
        // Both the views and the letters list are cleared, so toggling ABC or #+= never leaves
        // stale keys.
        keys.removeAllViews(); letters.clear();
        String[] rows = symbols
                ? new String[]{"!@#$%&*()_", "+-=[]{}<>/", "\\|:;\"'?,.~", "0123456789"}
                : new String[]{"1234567890", "qwertyuiop", "asdfghjkl@", "zxcvbnm.-_"};
        for (String row : rows) {
            LinearLayout line = new LinearLayout(target.getContext());
            for (int index = 0; index < row.length(); index++) {
                String text = String.valueOf(row.charAt(index));
                // Uppercasing changes only the letters; digits and symbols pass through unchanged.
                if (upper) text = text.toUpperCase(Locale.ROOT);
                String value = text;
                // The tag uses the lowercase source character, so it stays the same across caps:
                // with upper set, 'q' shows the label "Q" but keeps the tag "remote-key-q".
                Button key = button(value, "remote-key-" + row.charAt(index), () -> insert(value));
                letters.add(key);
                // Each key has width 0 and weight 1, so the ten keys of a row share its width
                // equally.
                LinearLayout.LayoutParams keyLayout = new LinearLayout.LayoutParams(0, px(35), 1);
                keyLayout.setMargins(px(2), px(2), px(2), px(2));
                line.addView(key, keyLayout);
            }
            keys.addView(line);
        }
    }
    void insert(String value) {
        // The selection ends are ordered and clamped. A backward selection from 5 to 2 becomes the
        // range 2..5, and -1 becomes 0. An empty range turns the replace into an insert at the
        // caret.
        int start = Math.max(0, Math.min(draft.getSelectionStart(), draft.getSelectionEnd()));
        int end = Math.max(start, Math.max(draft.getSelectionStart(), draft.getSelectionEnd()));
        draft.getText().replace(start, end, value);
    }
    void erase() {
        int start = Math.max(0, Math.min(draft.getSelectionStart(), draft.getSelectionEnd()));
        int end = Math.max(start, Math.max(draft.getSelectionStart(), draft.getSelectionEnd()));
        // With a bare caret after some text, one code point before it is removed. Using code
        // points keeps a surrogate pair, such as an emoji, whole. A caret at 0 with no selection
        // deletes nothing.
        if (start == end && start > 0) {
            start = Character.offsetByCodePoints(draft.getText(), start, -1);
        }
        draft.getText().delete(start, end);
    }
    void show() {
        InputMethodManager keyboard = (InputMethodManager) target.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The system keyboard is hidden from the target's window before the dialog opens.
        if (keyboard != null) keyboard.hideSoftInputFromWindow(target.getWindowToken(), 0);
        dialog.show();
        // The width is set after show and is the smaller of 680 scaled pixels and the screen width
        // minus a 24-pixel margin.
        dialog.getWindow().setLayout(Math.min(px(680), target.getResources().getDisplayMetrics().widthPixels - px(24)), ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusing the first key gives D-pad navigation a starting point.
        if (!letters.isEmpty()) letters.get(0).requestFocus();
    }
    void dismiss() { dialog.dismiss(); }
}
