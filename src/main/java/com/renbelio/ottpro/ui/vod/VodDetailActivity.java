/*
 * Detail of a movie or series chosen in search: poster, title, year, rating and the saved
 * progress (WatchStore) of that title.
 */
package com.renbelio.ottpro.ui.vod;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.renbelio.ottpro.R;
import com.renbelio.ottpro.perf.WatchStore;
import com.renbelio.ottpro.perf.WatchUi;
import com.renbelio.ottpro.ui.common.StandardViewport;

import org.json.JSONObject;

import coil.Coil;
import coil.request.ImageRequest;

/**
 * Everything shown comes from intent extras and the local watch progress. Only the poster loads
 * over the network.
 */
public class VodDetailActivity extends AppCompatActivity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vod_detail);
        StandardViewport.install(this);
        Intent in = getIntent();
        ((TextView) findViewById(R.id.tv_vod_title)).setText(in.getStringExtra("extra_title"));
        // An empty or missing year or rating drops its segment. For example, a series with only a
        // rating of 8.1 reads "Série · ★ 8.1".
        String year = in.getStringExtra("extra_year"), rating = in.getStringExtra("extra_rating");
        ((TextView) findViewById(R.id.tv_vod_info)).setText(
                ("series".equals(in.getStringExtra("extra_kind")) ? "Série" : "Filme")
                + (year == null || year.isEmpty() ? "" : " · " + year)
                + (rating == null || rating.isEmpty() ? "" : " · ★ " + rating));
        // WatchStore.progress takes an intent, so one is built from this title's id and kind. A
        // missing extra_id becomes 0.
        Intent watch = new Intent().putExtra("extra_stream_id", in.getIntExtra("extra_id", 0))
                .putExtra("extra_series", "series".equals(in.getStringExtra("extra_kind")));
        JSONObject progress = WatchStore.progress(this, watch);
        long position = progress.optLong("position", 0);
        ((TextView) findViewById(R.id.tv_vod_progress)).setText(position > 0 && !progress.optBoolean("ended")
                ? "Continuar de " + WatchUi.time(position) : "");
        ImageView poster = findViewById(R.id.iv_vod_poster);
        String image = in.getStringExtra("extra_image");
        // Coil loads the poster asynchronously, and only when a non-empty URL was passed.
        if (image != null && !image.isEmpty())
            Coil.imageLoader(this).enqueue(new ImageRequest.Builder(this).data(image).target(poster).build());
    }
}
