/*
 * Lists the games in the retro roms folder (files/retro/roms, the folder RetroCleanup clears).
 * This build carries no emulator core: choosing a game says so instead of starting one.
 */
package com.renbelio.ottpro.ui.retro;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.renbelio.ottpro.ui.common.StandardViewport;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RetroCatalogActivity extends Activity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File[] files = new File(getFilesDir(), "retro/roms").listFiles();
        List<String> games = new ArrayList<>();
        if (files != null) for (File f : files) if (f.isFile()) games.add(f.getName());
        java.util.Collections.sort(games);
        ListView list = new ListView(this);
        TextView empty = new TextView(this);
        empty.setText("Nenhum jogo em retro/roms.");
        empty.setTextSize(22);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, games));
        list.setOnItemClickListener((parent, view, position, id) -> Toast.makeText(this,
                "Emulador não incluído nesta versão: " + games.get(position), Toast.LENGTH_LONG).show());
        setContentView(games.isEmpty() ? empty : list);
        StandardViewport.install(this);
    }
}
