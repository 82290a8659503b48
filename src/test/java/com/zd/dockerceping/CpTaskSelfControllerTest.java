/*
 * Starts the whole application on a random port with a Python stub as its file server, and
 * exercises each /cpTaskSelf endpoint over HTTP. A test builds a task directory with task, which
 * also switches the current task on the shared MyProperties bean, and may pack it into a tar. It
 * then calls an endpoint and polls userMsg or the captured console output until an expected line
 * appears. All tests share one base directory, one server and one growing message log, so each
 * test uses its own task code.
 */
package com.zd.dockerceping;

import com.zd.dockerceping.config.MyProperties;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.util.FileSystemUtils;
import org.springframework.util.LinkedMultiValueMap;

import static org.assertj.core.api.Assertions.assertThat;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ExtendWith(OutputCaptureExtension.class)
class CpTaskSelfControllerTest {

    private static final String PYFAT = "pyfat_implement.py";
    /**
     * Temp directory bound as my.ceping-base-dir; projects, tars, score and served all live under
     * it.
     */
    private static Path base;
    /**
     * The stub serves files from here and stores uploads here, so uploads are checked by reading
     * files in it.
     */
    private static Path served;
    private static Process fileServer;

    @Autowired
    private TestRestTemplate http;
    @Autowired
    private MyProperties props;

    /**
     * Runs before the application context starts, so the stub must already be up and its port
     * known; the static fields carry base and served over to the tests.
     */
    @DynamicPropertySource
    static void settings(DynamicPropertyRegistry registry) throws IOException {
        base = Files.createTempDirectory("ceping");
        served = base.resolve("served");
        // The port argument 0 leaves the choice of port to the system; the stub's first output
        // line must end with the port it actually bound.
        fileServer = new ProcessBuilder("python3", "stubs/file_server.py", "0", served.toString()).start();
        // readLine blocks until the stub prints. The greedy ".* " removes everything up to the
        // last space, so a line such as listening on 41873 leaves 41873.
        String port = new BufferedReader(new InputStreamReader(fileServer.getInputStream())).readLine().replaceAll(".* ", "");
        registry.add("my.ceping-base-dir", base::toString);
        registry.add("my.file-server-url", () -> "http://127.0.0.1:" + port);
    }

    @AfterAll
    static void stopFileServer() {
        fileServer.destroy();
    }

    /**
     * 以 taskCode 为当前任务，把 files（路径、内容交替）写进任务目录，.sh 可执行
     */
    private Path task(String taskCode, String... files) throws IOException {
        // Changing the singleton bean the application uses changes the current task for all later
        // requests, so these tests rely on running one at a time.
        props.setTaskCode(taskCode);
        props.setTaskFileName(taskCode + ".tar");
        Path dir = base.resolve("projects").resolve(taskCode);
        Files.createDirectories(dir);
        // files alternates path and content, so ("a.sh", "x", "b.py", "") writes two files; an odd
        // count fails on the missing content.
        for (int i = 0; i < files.length; i += 2) {
            Path file = dir.resolve(files[i]);
            Files.createDirectories(file.getParent());
            Files.writeString(file, files[i + 1]);
            // Clearing the execute bit on the other files lets the decompress test show that
            // unpacking made them executable.
            file.toFile().setExecutable(files[i].endsWith(".sh"));
        }
        return dir;
    }

    /**
     * 把任务目录打成 tarDir 下的包，再删掉任务目录
     */
    private void pack(Path dir, Path tarDir) throws Exception {
        Files.createDirectories(tarDir);
        String tar = tarDir.resolve(props.getTaskFileName()).toString();
        // -C dir with . archives the directory's contents rather than the directory itself, so
        // unpacking into projects/<taskCode> recreates the same layout. Deleting dir afterwards
        // leaves the archive as the only source of the files.
        assertThat(new ProcessBuilder("tar", "-C", dir.toString(), "-cf", tar, ".").start().waitFor()).isZero();
        FileSystemUtils.deleteRecursively(dir);
    }

    private static String await(Callable<String> text, String expected) throws Exception {
        // 200 tries 100 ms apart allow about 20 seconds. On success the text is fetched again, so
        // the caller gets the latest snapshot.
        for (int i = 0; i < 200; i++) {
            if (text.call().contains(expected)) {
                return text.call();
            }
            Thread.sleep(100);
        }
        throw new AssertionError("没有等到 `" + expected + "`：\n" + text.call());
    }

    private String userMsg() {
        return http.getForObject("/cpTaskSelf/userMsg", String.class);
    }

    /**
     * 调用异步接口，返回 userMsg 新增的行，直到其中出现 expected
     */
    private String call(String path, Object body, String expected) throws Exception {
        // Snapshot of the log length: the later substring drops everything that earlier tests and
        // calls added, so an old line cannot satisfy the wait.
        int before = String.valueOf(userMsg()).length();
        assertThat(http.postForEntity(path, body, String.class).getStatusCode()).isEqualTo(HttpStatus.OK);
        return await(() -> String.valueOf(userMsg()).substring(before), expected);
    }

    @Test
    void initDownloadsUnpacksChecksAndUploadsFingerprint(CapturedOutput output) throws Exception {
        // The archive sits only on the stub server, so init must download init.tar before
        // unpacking. The fingerprint script writes to its first argument, and the resulting file
        // is expected back on the server.
        pack(task("init", PYFAT, "", "tools/gen_fingerprint.sh", "#!/bin/sh\necho fingerprint > \"$1\"\n"), served);
        String msg = call("/cpTaskSelf/init", null, "shutdown: 指纹执行结束");
        assertThat(msg).contains("shutdown: 解压执行结束", "shutdown: 文件检查执行结束", "shutdown: 环境设置执行结束",
                "needAuth: 生成了指纹文件 init_fingerprint.txt");
        assertThat(served.resolve("init_fingerprint.txt")).hasContent("fingerprint");

        // notServed has no archive on the server; the expected 404 failure is looked for in the
        // captured console output.
        task("notServed");
        http.postForEntity("/cpTaskSelf/init", null, String.class);
        await(output::getOut, "下载包出错：文件服务器返回 404");
    }

    @Test
    void decompressUnpacksIntoTaskDirAndOpensPermissions() throws Exception {
        Path dir = task("unpack", PYFAT, "");
        // decompress is expected to take the archive from tars under the base directory, not from
        // the server.
        pack(dir, base.resolve("tars"));
        call("/cpTaskSelf/decompress", null, "shutdown: 解压执行结束");
        // task cleared the execute bit on the .py file before packing, so this shows that
        // permissions were opened after unpacking.
        assertThat(dir.resolve(PYFAT).toFile().canExecute()).isTrue();

        task("broken");
        // A text file under the task's archive name makes tar exit non-zero, and tar's own message
        // is expected in the error.
        Files.writeString(base.resolve("tars").resolve("broken.tar"), "not a tar");
        call("/cpTaskSelf/decompress", null, "error: 解压缩出错");
        assertThat(userMsg()).contains("tar 返回非零");
    }

    @Test
    void checkDirFindsSoOrSaysPyfatIsMissing(CapturedOutput output) throws Exception {
        // With no .py file present, a versioned .so under lib is expected to be accepted and
        // reported by its full path.
        task("so", "lib/pyfat_implement.cpython-311.so", "");
        assertThat(call("/cpTaskSelf/checkDir", null, "shutdown: 文件检查执行结束"))
                .contains("检查文件结构无误，" + base.resolve("projects/so/lib/pyfat_implement.cpython-311.so"));

        task("noPyfat", "tools/env.txt", "");
        http.postForEntity("/cpTaskSelf/checkDir", null, String.class);
        await(output::getOut, "必须包含`pyfat_implement.py`或者`pyfat_implement.*.so`");
    }

    @Test
    void userMsgJoinsTheLinesOfTheCalls() throws Exception {
        Path dir = task("lines", PYFAT, "");
        call("/cpTaskSelf/checkDir", null, "shutdown: 文件检查执行结束");
        // endsWith pins the exact last two lines, their order and the absence of a trailing
        // newline.
        assertThat(userMsg()).endsWith("\nprogressNum: 检查文件结构无误，" + dir.resolve(PYFAT) + "\nshutdown: 文件检查执行结束");
    }

    @Test
    void envConfigGetsEnvTxtAndLibsOrReportsItsFailure() throws Exception {
        // env.txt sets DEMO_VAR twice and ends in blank lines, and the expected demo shows that
        // the later value wins. env.out landing in tools shows the script runs there.
        Path dir = task("env", PYFAT, "", "tools/env.txt", "DEMO_VAR=old\nDEMO_VAR=demo\n\n\n",
                "tools/env_config.sh", "#!/bin/sh\necho \"$DEMO_VAR $LD_LIBRARY_PATH\" > env.out\n");
        String msg = call("/cpTaskSelf/envConfig", null, "shutdown: 环境设置执行结束");
        assertThat(msg).contains("authOk: 环境脚本成功");
        // The task's libs directory is expected first: task dir /tmp/c/projects/env and an
        // inherited /usr/lib give /tmp/c/projects/env/libs:/usr/lib.
        assertThat(dir.resolve("tools/env.out")).hasContent("demo " + dir.resolve("libs") + ":" + System.getenv("LD_LIBRARY_PATH"));

        task("envFails", PYFAT, "", "tools/env_config.sh", "#!/bin/sh\nexit 2\n");
        // Exit status 2 is expected to be reported with the code in parentheses.
        call("/cpTaskSelf/envConfig", null, "env_config.sh` 返回非零（2）");
        assertThat(userMsg()).contains("error: 执行 `" + base.resolve("projects/envFails/tools/env_config.sh"));
    }

    @Test
    void genFingerprintUploadsItOrSaysNoAuthorizationIsNeeded() throws Exception {
        task("fp", PYFAT, "", "tools/gen_fingerprint.sh", "#!/bin/sh\necho fp > \"$1\"\n");
        assertThat(call("/cpTaskSelf/genFingerprint", null, "shutdown: 指纹执行结束"))
                .contains("needAuth: 生成了指纹文件 fp_fingerprint.txt，请根据指纹文件进行授权");
        assertThat(served.resolve("fp_fingerprint.txt")).hasContent("fp");

        task("noFp", PYFAT, "");
        // Without tools/gen_fingerprint.sh, the step is expected to report that no authorization
        // is needed.
        assertThat(call("/cpTaskSelf/genFingerprint", null, "shutdown: 指纹执行结束")).contains("authOk: 不需要授权");
    }

    @Test
    void authorizeRunsAuthorizeShOnTheUploadedFileOrFails() throws Exception {
        Path dir = task("auth", PYFAT, "", "tools/authorize.sh", "#!/bin/sh\ncp \"$1\" authorized.txt\n");
        Path upload = Files.writeString(base.resolve("upload.txt"), "licence");
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("file", new FileSystemResource(upload));
        // TestRestTemplate sends a map holding a resource as multipart/form-data, with the part
        // named file as the controller requires.
        String msg = call("/cpTaskSelf/authorize", form, "shutdown: 授权结束");
        assertThat(msg).contains("startAuth", "authOk: 授权成功");
        // The upload is expected to be saved as auth/<taskCode>_authorize.txt and passed as the
        // first argument to authorize.sh, which runs in tools.
        assertThat(dir.resolve("auth/auth_authorize.txt")).hasContent("licence");
        assertThat(dir.resolve("tools/authorized.txt")).hasContent("licence");

        task("noAuthSh", PYFAT, "");
        call("/cpTaskSelf/authorize", form, "error: 授权失败");
    }

    @Test
    void startRunsEvalShellOnPyfat() throws Exception {
        task("eval", PYFAT, "def compare(a, b):\n    return a == b\n");
        // Points evalShell at stubs/eval_stub.py by absolute path; the bean keeps this value for
        // later tests.
        props.setEvalShell(Path.of("stubs/eval_stub.py").toAbsolutePath().toString());
        String msg = call("/cpTaskSelf/start?cycle=1", null, "shutdown: py执行结束");
        assertThat(msg).contains("startEval", "progressNum: 100", "doneSimple: 第1轮").contains("compare");
    }

    @Test
    void startTurnsEachNelivaLineIntoItsMessageAndReportsNonZeroExit() throws Exception {
        task("1N1_eval", PYFAT, "");
        // Each printed line NELIVA_<KIND>_<text> is expected to turn into "<kind>: <text>", so
        // NELIVA_IMG_ERROR_w becomes wrong: w and VERIFICATION_SUCCESS2 maps to doneFull.
        // sys.argv[2] is the cycle.
        Path eval = Files.writeString(base.resolve("eval.py"), """
                import os, sys
                print("NELIVA_PROGRESSNUM_" + sys.argv[2])
                print("NELIVA_PROGRESSFIX_" + os.environ.get("CUDA_VISIBLE_DEVICES", "all"))
                for line in ["ERROR_e", "VERIFICATION_SUCCESS1_s1", "VERIFICATION_SUCCESS2_s2", "IMG_ERROR_w"]:
                    print("NELIVA_" + line)
                sys.exit(3)
                """);
        props.setEvalShell(eval.toString());
        String msg = call("/cpTaskSelf/start?cycle=4", null, "shutdown: py执行结束");
        // progressFix: 0 rather than all shows that CUDA_VISIBLE_DEVICES was set to 0 for the
        // script. The expected command is python -u, the script, the pyfat path and the cycle, and
        // exit 3 must still be reported.
        assertThat(msg).contains("progressNum: 4\nprogressFix: 0\nerror: e\ndoneSimple: s1\ndoneFull: s2\nwrong: w\n",
                "error: 执行 `python -u " + eval + " " + base.resolve("projects/1N1_eval/" + PYFAT) + " 4` 返回非零（3）");
    }

    @Test
    void envRestartRunsEnvRestartSh() throws Exception {
        Path dir = task("restart", PYFAT, "", "tools/env_restart.sh", "#!/bin/sh\ntouch restarted\n");
        call("/cpTaskSelf/envRestart", null, "shutdown: 重启环境结束");
        assertThat(dir.resolve("tools/restarted")).exists();
    }

    @Test
    void cmdGivesExitCodeAndOutput() {
        // The {cmd} URI variable gets the space encoded; the map key is the exit code and the
        // value is the output.
        assertThat(http.postForObject("/cpTaskSelf/cmd?cmd={cmd}", null, String.class, "echo hi"))
                .isEqualTo("{\"0\":\"hi\"}");
    }

    @Test
    void fingerprintFileIsDownloadedOr404() throws Exception {
        // The file is expected at projects/<taskCode>/auth/<taskCode>_fingerprint.txt and is
        // served as an attachment under its own name; without it the answer is 404.
        task("fpFile", "auth/fpFile_fingerprint.txt", "fingerprint");
        ResponseEntity<String> response = http.getForEntity("/cpTaskSelf/fingerprintFile", String.class);
        assertThat(response.getBody()).isEqualTo("fingerprint");
        assertThat(response.getHeaders().getFirst("Content-Disposition")).isEqualTo("attachment;filename=fpFile_fingerprint.txt");

        task("noFpFile");
        assertThat(http.getForEntity("/cpTaskSelf/fingerprintFile", String.class).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
    }

    @Test
    void resultFileIsDownloaded() throws Exception {
        task("result");
        Files.createDirectories(base.resolve("score/result"));
        // The result file is expected at score/<taskCode>/<taskCode>_score.txt under the base
        // directory.
        Files.writeString(base.resolve("score/result/result_score.txt"), "0.93");
        assertThat(http.getForObject("/cpTaskSelf/resultFile", String.class)).isEqualTo("0.93");
    }

    @Test
    void resultPageIsHtmlOrSaysItIsMissing() throws Exception {
        task("page");
        Files.createDirectories(base.resolve("score/page"));
        Files.writeString(base.resolve("score/page/page.html"), "<p>0.93</p>");
        ResponseEntity<String> response = http.getForEntity("/cpTaskSelf/resultPage", String.class);
        assertThat(response.getHeaders().getContentType()).isEqualTo(MediaType.TEXT_HTML);
        assertThat(response.getBody()).isEqualTo("<p>0.93</p>");

        task("noPage");
        // For a missing page, the body is expected to name the path that could not be read.
        assertThat(http.getForObject("/cpTaskSelf/resultPage", String.class)).contains("读取文件 `" + base.resolve("score/noPage/noPage.html"));
    }

    @Test
    void calculateScoreGivesExitCode() throws Exception {
        // The script writes 0.5 to its argument and exits 7; the endpoint is expected to answer
        // with the exit code, not the score.
        Path script = Files.writeString(base.resolve("score.sh"), "echo 0.5 > \"$1\"\nexit 7\n");
        Path score = base.resolve("calculated.txt");
        assertThat(http.postForObject("/cpTaskSelf/calculateScore?cmd={cmd}", null, String.class, "sh " + script + " " + score))
                .isEqualTo("7");
        assertThat(score).hasContent("0.5");
    }

    @Test
    void saveFingerprintFileUploadsIt() throws Exception {
        task("saveFp", "auth/saveFp_fingerprint.txt", "saved fingerprint");
        http.postForEntity("/cpTaskSelf/saveFingerprintFile", null, String.class);
        assertThat(served.resolve("saveFp_fingerprint.txt")).hasContent("saved fingerprint");
    }

    @Test
    void saveResultFileUploadsItOrSaysItIsMissing() throws Exception {
        task("saveScore");
        Files.createDirectories(base.resolve("score/saveScore"));
        Files.writeString(base.resolve("score/saveScore/saveScore_score.txt"), "0.8");
        http.postForEntity("/cpTaskSelf/saveResultFile", null, String.class);
        assertThat(served.resolve("saveScore_score.txt")).hasContent("0.8");

        task("noScore");
        // With no score file, the response body is expected to name the path it looked for.
        assertThat(http.postForObject("/cpTaskSelf/saveResultFile", null, String.class))
                .contains("未找到测试结果文件 " + base.resolve("score/noScore/noScore_score.txt"));
    }
}
