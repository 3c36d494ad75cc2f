/*
 * Builds a support dialog in code, asks RemoteActivation to refresh, then polls shared preferences
 * every 200 ms for up to 12 s for a newer support_checked time. If one appears with a phone that
 * passes normalize, the dialog shows a QR code for a wa.me link and a contact button that opens
 * the same link. Otherwise it reports support as unavailable. Each poll step ends with
 * RenewalCopy.update, so a dialog marked as expired keeps its renewal wording.
 */
package com.renbelio.ottpro.ui.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.renbelio.ottpro.ui.login.RemoteActivation;

public final class SupportDialog {
    // Keeps digits only, drops a leading international "00" prefix and accepts 8 to 15 digits
    public static String normalize(String phone) {
        // Example: "00 44 20 1234 5678" becomes 00442012345678, then 442012345678, which has 12
        // digits and passes.
        String value = phone == null ? "" : phone.replaceAll("[^0-9]", "");
        if (value.startsWith("00")) value = value.substring(2);
        // The first digit must be nonzero and the total must be 8 to 15 digits. Any other input
        // gives an empty string, which callers read as no phone.
        return value.matches("[1-9][0-9]{7,14}") ? value : "";
    }

    public static Bitmap qr(String phone) throws Exception {
        String normalized = normalize(phone);
        // The number is normalized again here, so a bad number throws instead of being encoded.
        if (normalized.isEmpty()) throw new IllegalArgumentException("Empty support");
        BitMatrix matrix = new QRCodeWriter().encode("https://wa.me/" + normalized, BarcodeFormat.QR_CODE, 360, 360);
        Bitmap bitmap = Bitmap.createBitmap(360, 360, Bitmap.Config.ARGB_8888);
        int[] pixels = new int[360 * 360];
        for (int y = 0; y < 360; ++y) {
            // Dark modules become opaque black and light ones white, stored row by row at index y
            // × 360 + x.
            for (int x = 0; x < 360; ++x) pixels[y * 360 + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
        }
        bitmap.setPixels(pixels, 0, 360, 0, 0, 360, 360);
        return bitmap;
    }

    public static void show(final Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        float scale = activity.getResources().getDisplayMetrics().density;
        int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
        int pad = Math.round(12 * scale);
        final int maxHeight = Math.round(screenHeight * 0.90f);
        final ScrollView scroll = new ScrollView(activity) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int height = MeasureSpec.getSize(heightMeasureSpec);
                // A size of 0 counts as unbounded. The height is capped at 90% of the screen, and
                // AT_MOST lets short content wrap while longer content scrolls. A 1080 px screen
                // gives 972.
                if (height == 0) height = maxHeight;
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Math.min(maxHeight, height), MeasureSpec.AT_MOST));
            }
        };
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setGravity(Gravity.CENTER_HORIZONTAL);
        body.setPadding(pad, pad, pad, pad);
        GradientDrawable shell = new GradientDrawable();
        shell.setColor(0xFF101721);
        shell.setCornerRadius(pad);
        shell.setStroke(Math.max(1, Math.round(scale)), 0xFFFF7A4A);
        body.setBackground(shell);
        scroll.addView(body);
        TextView title = label(activity, "SUPORTE", 19, true);
        title.setTextColor(0xFFFF7A4A);
        body.addView(title);
        body.addView(label(activity, "Precisa de ajuda?", 15, true));
        final TextView status = label(activity, "Consultando suporte...", 12, false);
        body.addView(status);
        final ImageView image = new ImageView(activity);
        image.setContentDescription("QR Code do contato de suporte");
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The QR side is 145 dp, capped at 31% of screen height. At density 2 on a 720 px screen
        // that is min(290, 223) = 223.
        int qr = Math.min(Math.round(145 * scale), Math.round(screenHeight * 0.31f));
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(qr, qr);
        imageParams.setMargins(0, pad / 2, 0, pad / 2);
        body.addView(image, imageParams);
        // The QR image, ready text and contact button stay hidden until the poll finds a valid
        // phone.
        image.setVisibility(View.GONE);
        final TextView ready = label(activity, "Estamos prontos para ajudar você.", 12, false);
        body.addView(ready);
        ready.setVisibility(View.GONE);
        final Button contact = new Button(activity);
        contact.setText("ENTRAR EM CONTATO");
        contact.setTextSize(12);
        body.addView(contact, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(42 * scale)));
        contact.setVisibility(View.GONE);
        Button back = new Button(activity);
        back.setText("VOLTAR");
        back.setTextSize(12);
        body.addView(back, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(40 * scale)));
        back.setOnClickListener(v -> dialog.dismiss());
        for (Button button : new Button[]{contact, back}) {
            button.setTextColor(0xFFFFFFFF);
            button.setBackgroundTintList(ColorStateList.valueOf(0xFF7E3D24));
            // Changes tint on focus so the d-pad-selected button stands out.
            button.setOnFocusChangeListener((v, focused) -> v.setBackgroundTintList(ColorStateList.valueOf(focused ? 0xFFFF7A4A : 0xFF7E3D24)));
        }
        dialog.setContentView(scroll);
        dialog.show();
        // Called after show so ExpiredSupport can see this dialog showing and mark it right after
        // this method returns.
        ExpiredSupport.remember(activity, dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.getWindow().setGravity(Gravity.CENTER);
        // Width is 430 dp, capped at 84% of screen width, and the height wraps its content.
        dialog.getWindow().setLayout(Math.min(Math.round(430 * scale), Math.round(activity.getResources().getDisplayMetrics().widthPixels * 0.84f)), WindowManager.LayoutParams.WRAP_CONTENT);
        back.requestFocus();
        final SharedPreferences preferences = activity.getSharedPreferences("maxrebrands_device", Activity.MODE_PRIVATE);
        // The baseline is read before the refresh starts. Only a strictly later value counts as
        // refreshed.
        final long before = preferences.getLong("support_checked", 0L);
        // Uses uptime, so wall-clock changes do not move the 12 s deadline.
        final long deadline = SystemClock.uptimeMillis() + 12000L;
        final Handler handler = new Handler(Looper.getMainLooper());
        // Polls until the remote refresh stores a newer support check or the deadline passes
        final Runnable poll = new Runnable() {
            @Override
            public void run() {
                // Stops rescheduling once the dialog is gone or the activity is destroyed.
                if (!dialog.isShowing() || activity.isDestroyed()) {
                    RenewalCopy.update(dialog);
                    return;
                }
                boolean refreshed = preferences.getLong("support_checked", 0L) > before;
                // Reschedules itself every 200 ms until a refresh is seen or the deadline passes.
                if (!refreshed && SystemClock.uptimeMillis() < deadline) {
                    handler.postDelayed(this, 200);
                    RenewalCopy.update(dialog);
                    return;
                }
                // Past the deadline with no refresh, any older stored phone is ignored and the
                // unavailable message is shown.
                String value = refreshed ? normalize(preferences.getString("support_phone", "")) : "";
                if (value.isEmpty()) {
                    status.setText("Suporte indisponível no momento.");
                } else {
                    try {
                        image.setImageBitmap(qr(value));
                        image.setVisibility(View.VISIBLE);
                        ready.setVisibility(View.VISIBLE);
                        contact.setVisibility(View.VISIBLE);
                        status.setText("Escaneie o QR Code abaixo com seu celular para entrar em contato com nossa equipe de suporte.");
                        contact.setOnClickListener(v -> {
                            try {
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + value)));
                            } catch (ActivityNotFoundException ignored) {
                                Toast.makeText(activity, "Escaneie o QR Code com seu celular.", Toast.LENGTH_LONG).show();
                            }
                        });
                        // Moves focus from back to contact once contact is visible.
                        contact.requestFocus();
                    } catch (Exception ignored) {
                        status.setText("Suporte indisponível no momento.");
                    }
                }
                RenewalCopy.update(dialog);
            }
        };
        // Removes any pending poll so it does not run after the dialog closes.
        dialog.setOnDismissListener(done -> handler.removeCallbacks(poll));
        // The refresh starts before the first poll, which runs 200 ms later.
        RemoteActivation.refresh(activity);
        handler.postDelayed(poll, 200L);
    }

    /**
     * Size is given in sp. Padding is 3 raw pixels above and below.
     */
    private static TextView label(Activity activity, String text, int size, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextColor(0xFFD7DCE2);
        view.setTextSize(size);
        view.setGravity(Gravity.CENTER);
        view.setPadding(0, 3, 0, 3);
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }
}
