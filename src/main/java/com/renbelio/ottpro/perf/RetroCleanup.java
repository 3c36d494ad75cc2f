/*
 * Deletes the retro game folders (roms and saves under the files directory, covers under the cache
 * directory) after committing an incremented clear counter. Every deletion is limited to the
 * canonical path of the folder it starts from.
 */
package com.renbelio.ottpro.perf;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public final class RetroCleanup {

    public static long generation(Context c) {
        return c.getSharedPreferences("retro_input_settings", Context.MODE_PRIVATE).getLong("clear_generation", 0);
    }

    /**
     * Returns true only if all three removals succeed.
     */
    public static boolean clear(Context c) {
        c.getSharedPreferences("retro_input_settings", Context.MODE_PRIVATE).edit()
         .putLong("clear_generation", generation(c) + 1).commit();
        boolean ok = true;
        for (String path : new String[]{"retro/roms", "retro/saves"})
            ok = remove(c.getFilesDir(), path) && ok;
        return remove(c.getCacheDir(), "retro_covers") && ok;
    }

    private static boolean remove(File root, String path) {
        try {
            File target = new File(root, path);
            String base = root.getCanonicalPath() + File.separator;
            // Rejects any target whose canonical path does not lie strictly under the root,
            // including the root itself.
            if (!target.getCanonicalPath().startsWith(base)) return false;
            return delete(target, target.getCanonicalPath());
        } catch (IOException e) { return false; }
    }

    private static boolean delete(File target, String base) throws IOException {
        String path = target.getCanonicalPath();
        // An entry that resolves outside the starting folder, for example through a link, is left
        // in place and counts as a failure.
        if (!path.equals(base) && !path.startsWith(base + File.separator)) return false;
        if (!target.exists()) return true;
        boolean ok = true;
        if (target.isDirectory()) {
            File[] children = target.listFiles();
            // A null listing means the directory could not be read, so it fails without deleting
            // anything.
            if (children == null) return false;
            for (File child : children) ok = delete(child, base) && ok;
        }
        // Children go first because a directory must be empty to delete; a file already gone still
        // counts as success.
        return (target.delete() || !target.exists()) && ok;
    }
}
