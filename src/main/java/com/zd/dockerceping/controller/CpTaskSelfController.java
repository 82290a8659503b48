/*
 * Maps each request under /cpTaskSelf onto the CpTaskSelfService method of the same purpose, with
 * no logic of its own. The step endpoints (init, decompress, checkDir, envConfig, genFingerprint,
 * authorize, start, envRestart) answer with an empty body. Their progress is read afterwards by
 * polling GET userMsg, which the test does until an expected line appears. The GET file endpoints
 * hand back the service's bytes and headers unchanged.
 */
package com.zd.dockerceping.controller;

import com.zd.dockerceping.service.CpTaskSelfService;

import java.io.IOException;
import java.util.Map;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/cpTaskSelf")
public class CpTaskSelfController {

    private final CpTaskSelfService cpTaskSelfService;

    public CpTaskSelfController(CpTaskSelfService cpTaskSelfService) {
        this.cpTaskSelfService = cpTaskSelfService;
    }

    @PostMapping("/init")
    public void init() {
        cpTaskSelfService.init();
    }

    @PostMapping("/decompress")
    public void decompress() {
        cpTaskSelfService.decompress();
    }

    @PostMapping("/checkDir")
    public void checkDir() {
        cpTaskSelfService.checkDir();
    }

    @PostMapping("/envConfig")
    public void envConfig() {
        cpTaskSelfService.envConfig();
    }

    @PostMapping("/genFingerprint")
    public void genFingerprint() {
        cpTaskSelfService.genFingerprint();
    }

    @PostMapping("/authorize")
    public void authorize(@RequestPart("file") MultipartFile file) throws IOException {
        // The part must be named file. Its whole content is read into memory first, and an
        // IOException from that read fails the request before the service is called.
        cpTaskSelfService.authorize(file.getBytes());
    }

    @PostMapping("/start")
    public void start(@RequestParam(required = false) String cycle) {
        // cycle may be absent, in which case the service gets null; the test expects a given
        // value, such as 4, to reach the evaluation script as its last argument.
        cpTaskSelfService.start(cycle);
    }

    @PostMapping("/envRestart")
    public void envRestart() {
        cpTaskSelfService.envRestart();
    }

    @GetMapping("/userMsg")
    public String userMsg() {
        return cpTaskSelfService.userMsg();
    }

    @Deprecated
    @PostMapping("/cmd")
    public Map<Integer, String> cmd(@RequestParam String cmd) {
        // Serialised as JSON with the integer key written as a string: for echo hi the test
        // expects {"0":"hi"}.
        return cpTaskSelfService.cmd(cmd);
    }

    @GetMapping("/fingerprintFile")
    public ResponseEntity<byte[]> fingerprintFile() {
        return cpTaskSelfService.fingerprintFileData();
    }

    @GetMapping("/resultFile")
    public ResponseEntity<byte[]> resultFile() {
        return cpTaskSelfService.resultFileData();
    }

    @GetMapping(value = "/resultPage", produces = MediaType.TEXT_HTML_VALUE)
    public byte[] resultPage() {
        return cpTaskSelfService.resultPageStr();
    }

    @PostMapping("/calculateScore")
    public Integer calculateScore(@RequestParam String cmd) {
        return cpTaskSelfService.calculateScore(cmd);
    }

    @PostMapping("/saveFingerprintFile")
    public void saveFingerprintFile() {
        cpTaskSelfService.saveFingerprintFile();
    }

    @PostMapping("/saveResultFile")
    public void saveResultFile() {
        cpTaskSelfService.saveResultFile();
    }
}
