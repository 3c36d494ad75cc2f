/*
 * Static one-line wrappers that forward each argument to a single platform call on a text layout
 * builder, audio track, playback params, layer drawable, context, resources or media description
 * builder. No state is shared between methods. The only ordering need is the builder pattern:
 * obtain or create a builder through this class before passing it to the setters.
 */
package app.compat;

import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioDeviceInfo;
import android.media.AudioTrack;
import android.media.MediaDescription;
import android.media.PlaybackParams;
import android.net.Uri;
import android.net.VpnService;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristic;
import android.text.TextPaint;
import android.text.TextUtils;

import com.renbelio.ottpro.R;
import com.unitvpro.DnsVpnService;

/**
 * Static wrappers around newer platform API calls.
 */
public abstract class PlatformHelper {
    public static void applyLayoutAlignment(StaticLayout.Builder builder, Layout.Alignment alignment) {
        builder.setAlignment(alignment);
    }

    public static void applyTextDirection(StaticLayout.Builder builder, TextDirectionHeuristic heuristic) {
        builder.setTextDirection(heuristic);
    }

    public static void applyEllipsize(StaticLayout.Builder builder, TextUtils.TruncateAt truncateAt) {
        builder.setEllipsize(truncateAt);
    }

    public static void applyIncludePad(StaticLayout.Builder builder, boolean includePad) {
        builder.setIncludePad(includePad);
    }

    /**
     * Returns PackageManager.PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1) for the
     * media-location permission.
     */
    public static int checkMediaLocationPermission(Context context) {
        return context.checkSelfPermission("android.permission.ACCESS_MEDIA_LOCATION");
    }

    public static int getDefaultBackgroundColor(Resources resources) {
        // Passing a null theme resolves the color without theme attributes.
        return resources.getColor(R.color.design_default_color_on_background, null);
    }

    public static AudioTrack.Builder newAudioTrackBuilder() {
        return new AudioTrack.Builder();
    }

    public static AudioTrack.Builder setStreamingTransferMode(AudioTrack.Builder builder) {
        // 1 is AudioTrack.MODE_STREAM, so audio is written in chunks during playback instead of
        // loaded once as a static buffer.
        return builder.setTransferMode(1);
    }

    public static PlaybackParams applyAudioFallbackMode(PlaybackParams params) {
        // 2 is PlaybackParams.AUDIO_FALLBACK_MODE_FAIL, so a rate or pitch the audio path cannot
        // render makes playback fail rather than play muted or with the default behavior.
        return params.setAudioFallbackMode(2);
    }

    public static StaticLayout.Builder obtainStaticLayoutBuilder(CharSequence text, int end, TextPaint paint, int width) {
        // The layout always starts at character 0, so end is both the exclusive end index and the
        // character count laid out.
        return StaticLayout.Builder.obtain(text, 0, end, paint, width);
    }

    public static Object getNotificationManager(DnsVpnService service) {
        // The result is returned as Object, so callers must cast it to NotificationManager
        // themselves.
        return ((VpnService) service).getSystemService(NotificationManager.class);
    }

    public static void noOp() {
    }

    public static void setLayerGravityCenter(LayerDrawable drawable) {
        // Index 1 is the second layer, and 17 is Gravity.CENTER (CENTER_VERTICAL 16 plus
        // CENTER_HORIZONTAL 1).
        drawable.setLayerGravity(1, 17);
    }

    public static void setLayerSize(LayerDrawable drawable, int width, int height) {
        // This sizes the same second layer that setLayerGravityCenter centers.
        drawable.setLayerSize(1, width, height);
    }

    public static void setPreferredAudioDevice(AudioTrack track, AudioDeviceInfo deviceInfo) {
        track.setPreferredDevice(deviceInfo);
    }

    public static int writeAudioSamples(AudioTrack track, short[] samples, int size) {
        // 1 is AudioTrack.WRITE_NON_BLOCKING, so the call returns at once and may take fewer than
        // size samples when the track buffer is full; the count written is returned so the caller
        // can write the rest later.
        return track.write(samples, 0, size, 1);
    }

    public static void setMediaDescriptionUri(MediaDescription.Builder builder, Uri uri) {
        builder.setMediaUri(uri);
    }
}
