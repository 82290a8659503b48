/*
 * Exchanges files with the server at fileServerUrl over HTTP, using one shared client. download
 * GETs <url>/<fileName> and streams the body into dest, and upload PUTs a file under its own name.
 * Both go through send, so interruption and any non-2xx status surface as IOException.
 */
package com.zd.dockerceping.service;

import com.zd.dockerceping.config.MyProperties;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.springframework.stereotype.Service;

@Service
public class CepingFileServiceImpl implements CepingFileService {

    private final HttpClient httpClient = HttpClient.newHttpClient();
    private final MyProperties myProperties;

    public CepingFileServiceImpl(MyProperties myProperties) {
        this.myProperties = myProperties;
    }

    @Override
    public void download(String fileName, Path dest) throws IOException {
        HttpResponse<InputStream> response = send(HttpRequest.newBuilder(uri(fileName)).GET(), HttpResponse.BodyHandlers.ofInputStream());
        try (InputStream body = response.body()) {
            // dest is made absolute first, so a bare file name, whose parent would be null, still
            // gets a parent directory to create.
            Files.createDirectories(dest.toAbsolutePath().getParent());
            Files.copy(body, dest, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    @Override
    public void upload(Path file) throws IOException {
        send(HttpRequest.newBuilder(uri(file.getFileName().toString())).PUT(HttpRequest.BodyPublishers.ofFile(file)),
                HttpResponse.BodyHandlers.discarding());
    }

    private URI uri(String fileName) {
        return URI.create(myProperties.getFileServerUrl() + "/" + fileName);
    }

    private <T> HttpResponse<T> send(HttpRequest.Builder request, HttpResponse.BodyHandler<T> handler) throws IOException {
        HttpResponse<T> response;
        try {
            response = httpClient.send(request.build(), handler);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set, since callers only see an InterruptedIOException.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException(e.getMessage());
        }
        // Integer division keeps only the status class: 204 / 100 is 2 and passes, while 404 / 100
        // is 4 and throws.
        if (response.statusCode() / 100 != 2) {
            // An unread streamed body holds its connection until it is closed, so it is closed
            // before throwing; other body types need nothing.
            if (response.body() instanceof InputStream body) {
                body.close();
            }
            throw new IOException("文件服务器返回 " + response.statusCode() + "：" + response.uri());
        }
        return response;
    }
}
