/*
 * Moves files by name between local paths and a remote file server.
 */
package com.zd.dockerceping.service;

import java.io.IOException;
import java.nio.file.Path;

/**
 * 平台文件服务器
 */
public interface CepingFileService {

    void download(String fileName, Path dest) throws IOException;

    void upload(Path file) throws IOException;
}
