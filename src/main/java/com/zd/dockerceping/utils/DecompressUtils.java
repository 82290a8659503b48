/*
 * Opens every permission on a directory tree, the root included; this needs a POSIX file system.
 */
package com.zd.dockerceping.utils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.stream.Stream;

public final class DecompressUtils {

    private DecompressUtils() {
    }

    /**
     * 给 dir 下所有文件和目录 rwxrwxrwx 权限，使包里的脚本可以执行
     */
    public static void permAll777(Path dir) throws IOException {
        try (Stream<Path> paths = Files.walk(dir)) {
            // Links are skipped, so their targets, which may lie outside dir, keep their
            // permissions.
            paths.filter(path -> !Files.isSymbolicLink(path)).forEach(path -> {
                try {
                    Files.setPosixFilePermissions(path, PosixFilePermissions.fromString("rwxrwxrwx"));
                } catch (IOException e) {
                    // The first failure ends the walk and escapes as UncheckedIOException, not as
                    // the declared IOException.
                    throw new UncheckedIOException(e);
                }
            });
        }
    }
}
