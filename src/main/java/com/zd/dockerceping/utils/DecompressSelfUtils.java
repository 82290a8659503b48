/*
 * Unpacks an archive by running the system tar as a child process. Success is logged through
 * LogSelfService, and failure throws IOException carrying tar's exit code and output.
 */
package com.zd.dockerceping.utils;

import com.zd.dockerceping.service.LogSelfService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;

/**
 * 用系统的 tar 命令解压
 */
public final class DecompressSelfUtils {

    private DecompressSelfUtils() {
    }

    /**
     * 把 .tar 或 .tar.gz 解压到 destDir
     */
    public static void decompressTarByTarCmd(Path tarFile, Path destDir, LogSelfService logSelfService)
            throws IOException, InterruptedException {
        Files.createDirectories(destDir);
        // Merging stderr into stdout puts all of tar's messages into one stream for the error
        // text.
        Process process = new ProcessBuilder("tar", "-xf", tarFile.toString(), "-C", destDir.toString())
                .redirectErrorStream(true)
                .start();
        // Reading the output to the end before waitFor keeps tar from blocking on a full pipe.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        int exitCode = process.waitFor();
        if (0 != exitCode) {
            throw new IOException(MessageFormat.format("tar 返回非零（{0}）：{1}", exitCode, output));
        }
        logSelfService.infoOut(MessageFormat.format("解压了 {0} 到 {1}", tarFile, destDir));
    }
}
