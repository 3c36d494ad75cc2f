/*
 * Controls when the soft keyboard appears for an EditText on a TV-style login or search screen.
 * Focus alone does not show it; only a confirm-key release, a click, or a short in-bounds tap
 * does. A click requests focus, enables show-on-focus and posts the controller as a Runnable,
 * which restarts input once and asks InputMethodManager to show the keyboard, retrying once after
 * 100 ms. A check 1200 ms later opens a RemoteKeyboard fallback on television devices if no
 * keyboard is detected. D-pad up, down and right move focus to neighbour views, and focus loss,
 * detaching or a Next/Done action cancel pending callbacks.
 */
package com.jalrivik.tv;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public final class LoginKeyboardController implements View.OnKeyListener, View.OnTouchListener,
        View.OnClickListener, TextView.OnEditorActionListener, View.OnAttachStateChangeListener,
        ViewTreeObserver.OnWindowFocusChangeListener,
        ViewTreeObserver.OnGlobalFocusChangeListener, Runnable {

    private static final String TAG = "DisneyLoginIme";

    private final EditText field;
    private final View up;
    private final View down;
    private final View right;
    private ViewTreeObserver observer;
    /**
     * Set from a click until the show attempt settles; it blocks duplicate scheduling and is what
     * run and onWindowFocusChanged check.
     */
    private boolean pending;
    /**
     * Counts showSoftInput calls for the current request; only the first restarts input and may be
     * retried.
     */
    private int attempts;
    /**
     * Confirm key whose first ACTION_DOWN reached this field; an ACTION_UP clicks only if it
     * matches, so a release without its own press here is ignored.
     */
    private int pressedKey = KeyEvent.KEYCODE_UNKNOWN;
    private float touchX;
    private float touchY;
    private boolean touchTap;
    private RemoteKeyboard fallback;
    private final Runnable verifyKeyboard = this::verifyKeyboard;

    /**
     * Runs 1200 ms after a show attempt. It stops if the field lost attachment, visibility, focus
     * or window focus, or if a keyboard is detected. Only when DisneyUi judges the device a
     * television does it open RemoteKeyboard, whose completion replays the field's own IME action.
     */
    private void verifyKeyboard() {
        if (!field.isAttachedToWindow() || !field.isShown() || !field.hasFocus()
                || !field.hasWindowFocus()) return;
        if (keyboardVisible()) return;
        if (!DisneyUi.television(field.getContext())) return;
        fallback = new RemoteKeyboard(field,
                () -> field.onEditorAction(field.getImeOptions() & EditorInfo.IME_MASK_ACTION));
        fallback.show();
    }

    private boolean keyboardVisible() {
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(field);
        if (insets != null && insets.isVisible(WindowInsetsCompat.Type.ime())
                && insets.getInsets(WindowInsetsCompat.Type.ime()).bottom > 0) return true;
        // Otherwise treat a large bottom obstruction of the visible frame as the keyboard.
        Rect visible = new Rect();
        field.getWindowVisibleDisplayFrame(visible);
        View root = field.getRootView();
        int[] location = new int[2];
        root.getLocationOnScreen(location);
        // Example: a root at y=0 and 1080 tall with the visible frame ending at 600 gives 480 >
        // max(80, 216), so a keyboard is assumed; a frame ending at 1080 gives 0, so none is.
        int bottomInset = location[1] + root.getHeight() - visible.bottom;
        return bottomInset > Math.max(80, root.getHeight() / 5);
    }
    /**
     * Posted after a qualifying tap so a tap acts like a click; onClick removes it first, so a tap
     * that also yields a normal click is handled only once.
     */
    private final Runnable touchFallback = new Runnable() {
        @Override public void run() { onClick(field); }
    };

    /**
     * Show-on-focus starts off, so focus alone never raises the keyboard until onClick enables it.
     * Tree observers are attached now if the field is already attached, otherwise on attach.
     */
    private LoginKeyboardController(EditText field, View up, View down, View right) {
        this.field = field;
        this.up = up;
        this.down = down;
        this.right = right;
        field.setFocusable(true);
        field.setFocusableInTouchMode(true);
        field.setClickable(true);
        field.setShowSoftInputOnFocus(false);
        field.setOnClickListener(this);
        field.setOnTouchListener(this);
        field.setOnKeyListener(this);
        field.setOnEditorActionListener(this);
        field.addOnAttachStateChangeListener(this);
        if (field.isAttachedToWindow()) attachObserver();
    }

    /**
     * The user field's up and right targets are itself, and right == field disables right handling
     * in onKey; down goes to the password field. The password field goes up to user, down to next
     * and right to show. The controllers stay reachable only through the listeners set on their
     * fields.
     */
    public static void install(EditText user, EditText password, View show, View next) {
        new LoginKeyboardController(user, user, password, user);
        new LoginKeyboardController(password, user, next, show);
    }

    public static void installSearch(EditText field, View previous, View keyboard, View done) {
        new LoginKeyboardController(field, previous, keyboard, done);
    }

    private static boolean isConfirm(int key) {
        return key == KeyEvent.KEYCODE_DPAD_CENTER
                || key == KeyEvent.KEYCODE_ENTER
                || key == KeyEvent.KEYCODE_NUMPAD_ENTER;
    }

    @Override public boolean onKey(View v, int key, KeyEvent e) {
        // Confirm keys are consumed on every action so the EditText never handles them itself; the
        // click happens only on the matching ACTION_UP.
        if (isConfirm(key)) {
            trace("key=" + key + " action=" + e.getAction() + " repeat=" + e.getRepeatCount());
            if (e.getAction() == KeyEvent.ACTION_DOWN) {
                // Auto-repeat downs keep the original press instead of recording it again.
                if (e.getRepeatCount() == 0) pressedKey = key;
                return true;
            }
            if (e.getAction() == KeyEvent.ACTION_UP) {
                // A cancelled release, or a release of a different key than the one pressed, does
                // not click.
                boolean complete = pressedKey == key && !e.isCanceled();
                pressedKey = KeyEvent.KEYCODE_UNKNOWN;
                if (complete) field.performClick();
                return true;
            }
            return true;
        }
        // Navigation acts on key down only; arrow-key ups and all other keys fall through to
        // default handling.
        if (e.getAction() != KeyEvent.ACTION_DOWN) return false;
        if (key == KeyEvent.KEYCODE_DPAD_UP) return up.requestFocus();
        if (key == KeyEvent.KEYCODE_DPAD_DOWN) return down.requestFocus();
        if (key == KeyEvent.KEYCODE_DPAD_RIGHT && right != field) return right.requestFocus();
        return false;
    }

    @Override public void onClick(View clicked) {
        // A real click supersedes any queued tap fallback.
        field.removeCallbacks(touchFallback);
        if (!field.isEnabled() || !field.isShown() || !field.isAttachedToWindow()) return;
        // Focus must be held here, because run cancels the request when the field lacks focus.
        if (!field.requestFocus()) return;
        // Show-on-focus is allowed only from now on; onGlobalFocusChanged turns it off again when
        // focus moves elsewhere.
        field.setShowSoftInputOnFocus(true);
        // A request already in flight is left running rather than restarted.
        if (pending) return;
        pending = true;
        attempts = 0;
        // Without window focus nothing is posted; onWindowFocusChanged posts run once focus
        // arrives.
        if (field.hasWindowFocus()) field.post(this);
    }


    @Override public boolean onTouch(View v, MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            touchTap = event.getPointerCount() == 1;
            touchX = event.getX();
            touchY = event.getY();
        } else if (action == MotionEvent.ACTION_MOVE) {
            // Example: with a slop of 16 px, moving 10 px right and 13 px down gives 269 > 256, so
            // the gesture is no longer a tap.
            int slop = ViewConfiguration.get(field.getContext()).getScaledTouchSlop();
            float dx = event.getX() - touchX;
            float dy = event.getY() - touchY;
            if (dx * dx + dy * dy > slop * slop) touchTap = false;
        } else if (action == MotionEvent.ACTION_UP) {
            // A tap is a single pointer, held shorter than the long-press timeout, and released
            // inside the field's bounds.
            boolean complete = touchTap
                    && event.getEventTime() - event.getDownTime()
                    < ViewConfiguration.getLongPressTimeout()
                    && event.getX() >= 0 && event.getX() < field.getWidth()
                    && event.getY() >= 0 && event.getY() < field.getHeight();
            touchTap = false;
            if (complete) {
                field.removeCallbacks(touchFallback);
                // Delayed by the tap timeout so a normal click arriving meanwhile can remove it
                // through onClick.
                field.postDelayed(touchFallback, ViewConfiguration.getTapTimeout());
            }
        } else if (action == MotionEvent.ACTION_CANCEL
                || action == MotionEvent.ACTION_POINTER_DOWN) {
            touchTap = false;
        }
        // Returns false so the EditText still processes the touch itself.
        return false;
    }

    @Override public void run() {
        if (!pending) return;
        if (!field.isAttachedToWindow() || !field.isShown() || !field.isEnabled()
                || !field.hasFocus()) { cancel(); return; }
        // Pending stays set while the window lacks focus, and onWindowFocusChanged reposts run.
        if (!field.hasWindowFocus()) return;
        InputMethodManager imm = (InputMethodManager) field.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) { cancel(); return; }
        attempts++;
        // The input connection is restarted only on the first attempt of a request.
        if (attempts == 1) imm.restartInput(field);
        boolean accepted = imm.showSoftInput(field, 0);
        trace("show focused=" + field.hasFocus()
                + " window=" + field.hasWindowFocus()
                + " active=" + imm.isActive(field)
                + " accepted=" + accepted
                + " attempt=" + attempts);
        // Acceptance or a second attempt ends the request and schedules verification. A first
        // refusal retries after 100 ms and that retry always ends it, so each request makes at
        // most two showSoftInput calls.
        if (accepted || attempts != 1) {
            pending = false;
            field.removeCallbacks(verifyKeyboard);
            field.postDelayed(verifyKeyboard, 1200);
        } else {
            field.postDelayed(this, 100);
        }
    }

    /**
     * Only Next and Done are handled; other actions return false for default processing. Handling
     * cancels pending work, hides the keyboard and moves focus to the down view.
     */
    @Override public boolean onEditorAction(TextView v, int action, KeyEvent event) {
        if (action != EditorInfo.IME_ACTION_NEXT && action != EditorInfo.IME_ACTION_DONE)
            return false;

        cancel();
        InputMethodManager imm = (InputMethodManager) field.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(field.getWindowToken(), 0);
        down.requestFocus();
        return true;
    }

    /**
     * Resets the request state and removes all three posted callbacks. It neither hides the
     * keyboard nor dismisses an open fallback.
     */
    private void cancel() {
        pending = false;
        pressedKey = KeyEvent.KEYCODE_UNKNOWN;
        field.removeCallbacks(this);
        field.removeCallbacks(touchFallback);
        field.removeCallbacks(verifyKeyboard);
    }

    /**
     * The observer is kept so detach removes the listeners from the same instance they were added
     * to.
     */
    private void attachObserver() {
        observer = field.getViewTreeObserver();
        observer.addOnWindowFocusChangeListener(this);
        observer.addOnGlobalFocusChangeListener(this);
    }

    @Override public void onViewAttachedToWindow(View v) { attachObserver(); }

    /**
     * The listeners are removed only while the stored observer is still alive, since a dead
     * observer can no longer be used.
     */
    @Override public void onViewDetachedFromWindow(View v) {
        cancel();
        if (fallback != null) { fallback.dismiss(); fallback = null; }
        if (observer != null && observer.isAlive()) {
            observer.removeOnWindowFocusChangeListener(this);
            observer.removeOnGlobalFocusChangeListener(this);
        }
        observer = null;
    }

    /**
     * Resumes a request that was waiting for window focus, replacing any queued run.
     */
    @Override public void onWindowFocusChanged(boolean focused) {
        if (focused && pending) {
            field.removeCallbacks(this);
            field.post(this);
        }

    }

    /**
     * Fires for focus changes anywhere in the window. Any move away from this field aborts the
     * request and turns show-on-focus off again, so returning focus later does not pop up the
     * keyboard.
     */
    @Override public void onGlobalFocusChanged(View oldFocus, View newFocus) {
        if (newFocus != field) {
            cancel();
            field.setShowSoftInputOnFocus(false);
        }
    }

    /**
     * Logs only when DEBUG is loggable for the tag, prefixing the field's tag so the two login
     * fields can be told apart.
     */
    private void trace(String message) {
        if (Log.isLoggable(TAG, Log.DEBUG))
            Log.d(TAG, field.getTag() + " " + message);
    }
}
