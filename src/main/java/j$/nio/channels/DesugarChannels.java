/*
 * Opens FileChannel objects and adapts them, choosing the path according to the API-level flags in
 * AndroidVersionTest.
 */
package j$.nio.channels;

import j$.adapter.AndroidVersionTest;
import j$.desugar.sun.nio.fs.DesugarFileChannel;
import j$.nio.file.OpenOption;
import j$.nio.file.Path;
import j$.nio.file.attribute.FileAttribute;

import java.nio.channels.FileChannel;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class DesugarChannels {

    /**
     * The options are collected into a HashSet, so duplicates collapse and their order is not
     * kept, and then passed to the set-based open with no file attributes.
     */
    public static FileChannel open(Path path, OpenOption... options) {
        Set<OpenOption> linkedHashSet = new HashSet<>();
        Collections.addAll(linkedHashSet, options);

        FileChannel channel = open(path, linkedHashSet);
        return channel;
    }

    /**
     * Uses the platform file channel on API 26 and later, and an emulated file channel before that.
     */
    public static FileChannel open(Path path, Set<? extends OpenOption> openOptions,
            FileAttribute<?>... fileAttributes) {
        if (AndroidVersionTest.is26OrAbove) {
            return DesugarChannels$1.m(path, openOptions, fileAttributes);
        }
        return DesugarFileChannel.openEmulatedFileChannel(path, openOptions, fileAttributes);
    }

    /**
     * Returns the channel unchanged on API 24 and later, and wrapped before that.
     */
    public static FileChannel convertMaybeLegacyFileChannelFromLibrary(FileChannel channel) {
        // A null channel comes back as null without checking the API level.
        if (channel == null) {
            return null;
        }
        if (AndroidVersionTest.is24OrAbove) {
            return channel;
        } else {
            return DesugarFileChannel.wrap(channel);
        }
    }
}
