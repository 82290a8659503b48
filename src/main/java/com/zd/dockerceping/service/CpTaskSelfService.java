/*
 * Declares the task steps, file accessors and scoring behind /cpTaskSelf. The test expects step
 * methods to return at once and report their outcome later as lines read through userMsg.
 */
package com.zd.dockerceping.service;

import java.util.Map;

import org.springframework.http.ResponseEntity;

public interface CpTaskSelfService {

    void start(String cycle);

    void init();

    void authorize(byte[] data);

    void decompress();

    void checkDir();

    void envConfig();

    void genFingerprint();

    String userMsg();

    @Deprecated
    Map<Integer, String> cmd(String cmd);

    ResponseEntity<byte[]> fingerprintFileData();

    ResponseEntity<byte[]> resultFileData();

    byte[] resultPageStr();

    Integer calculateScore(String cmd);

    void saveFingerprintFile();

    void saveResultFile();

    void envRestart();
}
