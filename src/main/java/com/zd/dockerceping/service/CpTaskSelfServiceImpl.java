/*
 * Runs one evaluation task's lifecycle on disk under the configured base directory. It downloads
 * and unpacks the task's tar into projects/<taskCode> and locates the pyfat_implement entry file.
 * It then runs the optional tools scripts, the Python evaluation and authorization, and serves the
 * fingerprint and score files. Every external command goes through runCmdWithEnv, which merges the
 * system environment with tools/env.txt and a libs-first LD_LIBRARY_PATH and reads stdout and
 * stderr on two executor tasks. It routes NELIVA_ lines on stdout to logSelfService. Most public
 * steps end with logSelfService.shutdown, and only on their success path.
 */
package com.zd.dockerceping.service;

import com.zd.dockerceping.config.MyProperties;
import com.zd.dockerceping.utils.DecompressSelfUtils;
import com.zd.dockerceping.utils.DecompressUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;

@Service
public class CpTaskSelfServiceImpl implements CpTaskSelfService {

    private static final Logger log = LoggerFactory.getLogger(CpTaskSelfServiceImpl.class);

    /**
     * Stdout lines are matched against these prefixes with startsWith, and only the text after the
     * prefix is passed on. No prefix is a leading part of another, so the order of the checks
     * below never changes which handler a line reaches.
     */
    private static final String PREFIX_PREFIX = "NELIVA_";
    private static final String PREFIX_PROGRESS_NUM = PREFIX_PREFIX + "PROGRESSNUM_";
    private static final String PREFIX_PROGRESS_FIX = PREFIX_PREFIX + "PROGRESSFIX_";
    private static final String PREFIX_ERROR = PREFIX_PREFIX + "ERROR_";
    private static final String PREFIX_SUCCESS1 = PREFIX_PREFIX + "VERIFICATION_SUCCESS1_";
    private static final String PREFIX_SUCCESS2 = PREFIX_PREFIX + "VERIFICATION_SUCCESS2_";
    private static final String PREFIX_WRONG = PREFIX_PREFIX + "IMG_ERROR_";

    /**
     * Each runCmdWithEnv or cmd call submits two reader tasks to this pool. The caller then waits
     * on a latch until both reach end of stream.
     */
    private ThreadPoolTaskExecutor executor;
    private LogSelfService logSelfService;
    private CepingFileService cepingFileService;
    private MyProperties myProperties;

    @Autowired
    public void setExecutor(ThreadPoolTaskExecutor executor) {
        this.executor = executor;
    }

    @Autowired
    public void setLogSelfService(LogSelfService logSelfService) {
        this.logSelfService = logSelfService;
    }

    @Autowired
    public void setCepingFileService(CepingFileService cepingFileService) {
        this.cepingFileService = cepingFileService;
    }

    @Autowired
    public void setMyProperties(MyProperties myProperties) {
        this.myProperties = myProperties;
    }

    /**
     * Spring runs this on another thread, so the caller gets no exception. A failure surfaces only
     * through logSelfService.error and the thrown BusinessException inside the async task.
     */
    @Async
    @Override
    public void start(String cycle) {

        logSelfService.startEval();

        Path pyfat = findPyfat();

        Map<String, String> envMap = extraEnv(pyfat.getParent());

        String taskFileName = myProperties.getTaskFileName();
        // cycle must be numeric when present, or parseInt throws NumberFormatException. For
        // example, "4" gives 0, "3" gives 1, and "-1" gives -1 because Java keeps the sign in %.
        // An empty cycle gives 0.
        int cycleMod = StringUtils.isEmpty(cycle) ? 0 : Integer.parseInt(cycle) % 2;
        // For task files named 1N1_… on even cycles, the child process sees only GPU 0. On odd
        // cycles it keeps whatever CUDA_VISIBLE_DEVICES the JVM or env.txt supplies.
        if (StringUtils.startsWith(taskFileName, "1N1_")) {
            if (cycleMod == 0) {
                envMap.put("CUDA_VISIBLE_DEVICES", "0");
            }
        }

        // This builds, for example, "python -u <evalShell> <pyfat> 3". The -u flag makes Python
        // unbuffered, so progress lines reach the stdout reader as they are printed. Runtime.exec
        // splits this string on whitespace, so neither path may contain spaces.
        String cmd = MessageFormat.format(
                "python -u {0} {1} {2}",
                myProperties.getEvalShell(),
                pyfat,
                StringUtils.isEmpty(cycle) ? "0" : cycle
        );
        int exitCode = runCmdWithEnv(cmd, envMap, pyfat.getParent());
        // shutdown is called on both paths so the log session always ends. On failure the error is
        // recorded before it.
        if (0 != exitCode) {
            String error = MessageFormat.format("执行 `{0}` 返回非零（{1}）", cmd, exitCode);
            logSelfService.error(error);
            logSelfService.shutdown("py执行结束");
            throw new BusinessException(error);
        }
        logSelfService.shutdown("py执行结束");
    }

    @Async
    @Override
    public void init() {
        // The archive is saved as tars/<taskFileName>, the exact name findTarByFileName searches
        // for during decompress.
        try {

            String taskFileName = myProperties.getTaskFileName();
            Path dest = myProperties.getCepingBaseDir().resolve("tars").resolve(taskFileName);
            cepingFileService.download(taskFileName, dest);
        } catch (IOException e) {
            throw new RuntimeException("下载包出错：" + e.getMessage());
        }
        // These are plain calls on this, not through the Spring proxy, so their @Async does not
        // apply here. They run one after another on init's thread, and an exception in any of them
        // stops the ones after it. Each of them also calls shutdown on success.
        decompress();
        checkDir();
        envConfig();
        genFingerprint();
    }

    @Async
    @Override
    public void authorize(byte[] data) {
        // The file must be written before doAuthorize, because authorize.sh receives its path as
        // an argument.
        Path authorizeFile = saveAuthorizeFile(data);
        doAuthorize(authorizeFile);
        logSelfService.shutdown("授权结束");
    }

    /**
     * Builds the extra environment for the child process. Values come from tools/env.txt beside
     * the pyfat file, plus LD_LIBRARY_PATH with the libs directory placed first.
     */
    private Map<String, String> extraEnv(Path pyfatDir) {

        // 读取env.txt
        Path envText = pyfatDir.resolve("tools").resolve("env.txt");
        Map<String, String> envMap = new HashMap<>(0);
        if (Files.exists(envText)) {
            try (Stream<String> lines = Files.lines(envText)) {
                // Each line splits at its first '='. "A=b=c" yields A -> "b=c", and a line with no
                // '=' becomes a key with an empty value. On duplicate keys the later line wins.
                // Files.lines decodes as UTF-8.
                envMap = lines.collect(Collectors.toMap(
                        line -> StringUtils.substringBefore(line, "="),
                        line -> StringUtils.substringAfter(line, "="),
                        (oldValue, newValue) -> newValue
                ));
            } catch (IOException e) {
                throw new RuntimeException("读取 " + envText + " 出错：" + e.getMessage());
            }
        }

        // 设置LD_LIBRARY_PATH
        Path libsDir = pyfatDir.resolve("libs");
        String sysLibPath = System.getenv("LD_LIBRARY_PATH");
        if (StringUtils.isNotEmpty(sysLibPath)) {
            // The system value is appended after any env.txt value. env.txt "X" plus system "S"
            // gives "X:S", using ':' on Linux.
            envMap.merge("LD_LIBRARY_PATH", sysLibPath, (oldValue, newValue) -> oldValue + File.pathSeparator + newValue);
        }
        // The libs directory is put in front of the result, giving "<pyfatDir>/libs:X:S". With
        // neither source set, the value is just the libs path.
        envMap.merge("LD_LIBRARY_PATH", libsDir.toString(), (oldValue, newValue) -> newValue + File.pathSeparator + oldValue);
        return envMap;
    }

    /**
     * Starts cmd with the merged environment and waits until it exits. Both output streams must
     * also be fully read before the method returns. It returns the exit code.
     */
    private int runCmdWithEnv(String cmd, Map<String, String> extraEnv, Path workdir) {

        // 加载环境变量
        HashMap<String, String> myEnv = new HashMap<>(System.getenv());
        if (MapUtils.isNotEmpty(extraEnv)) {
            myEnv.putAll(extraEnv);
        }
        // Runtime.exec takes the environment as "KEY=value" strings. Null keys are dropped and
        // blank values become empty strings.
        String[] envs = myEnv.entrySet().stream()
                .filter(entry -> Objects.nonNull(entry.getKey()))
                .map(entry -> entry.getKey() + "=" + StringUtils.defaultIfBlank(entry.getValue(), ""))
                .toArray(String[]::new);
        Process process;
        try {
            // If workdir is null or does not exist, exec gets null and the child inherits the
            // JVM's working directory.
            File workdirFile = Objects.nonNull(workdir) && Files.exists(workdir) ? workdir.toFile() : null;
            process = Runtime.getRuntime().exec(cmd, envs, workdirFile);
            if (log.isTraceEnabled()) {
                log.trace("\n执行命令：{}\n环境变量：{}\n工作目录：{}", cmd, Arrays.toString(envs), workdirFile);
            }
        } catch (IOException e) {
            String error = MessageFormat.format("执行 {0} 出错：{1}", cmd, e.getMessage());
            logSelfService.infoOut(error);
            throw new RuntimeException(error);
        }
        // One count per reader. Each reader counts down in its finally block, so latch.await
        // returns even if a reader fails.
        CountDownLatch latch = new CountDownLatch(2);

        // 处理标准输出
        executor.execute(() -> {
            try (BufferedReader stdoutReader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String stdoutLine;
                while ((stdoutLine = stdoutReader.readLine()) != null) {
                    if (StringUtils.startsWith(stdoutLine, PREFIX_PROGRESS_NUM)) {
                        logSelfService.progressNum(StringUtils.substringAfter(stdoutLine, PREFIX_PROGRESS_NUM));
                    } else if (StringUtils.startsWith(stdoutLine, PREFIX_PROGRESS_FIX)) {
                        logSelfService.progressFix(StringUtils.substringAfter(stdoutLine, PREFIX_PROGRESS_FIX));
                    } else if (StringUtils.startsWith(stdoutLine, PREFIX_ERROR)) {
                        logSelfService.error(StringUtils.substringAfter(stdoutLine, PREFIX_ERROR));
                    } else if (StringUtils.startsWith(stdoutLine, PREFIX_SUCCESS1)) {
                        logSelfService.doneSimple(StringUtils.substringAfter(stdoutLine, PREFIX_SUCCESS1));
                    } else if (StringUtils.startsWith(stdoutLine, PREFIX_SUCCESS2)) {
                        logSelfService.doneFull(StringUtils.substringAfter(stdoutLine, PREFIX_SUCCESS2));
                    } else if (StringUtils.startsWith(stdoutLine, PREFIX_WRONG)) {
                        logSelfService.wrong(StringUtils.substringAfter(stdoutLine, PREFIX_WRONG));
                    } else {
                        String taskId = myProperties.getTaskCode();
                        if (StringUtils.startsWith(stdoutLine, taskId + "INFO")) {
                            logSelfService.infoOut("标准输出：" + stdoutLine);
                        }
                        Thread.sleep(100);
                        if (log.isTraceEnabled()) {
                            log.trace("标准输出：" + stdoutLine);
                        }
                    }
                }
            } catch (Exception e) {
                String error = MessageFormat.format("读取标准输出时出错：{0}", e.getMessage());
                logSelfService.infoOut(error);
                throw new RuntimeException(error);
            } finally {
                latch.countDown();
            }
        });

        // 处理标准错误
        executor.execute(() -> {
            try (BufferedReader stderrReader = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
                String stderrLine;
                while ((stderrLine = stderrReader.readLine()) != null) {
                    if (log.isTraceEnabled()) {
                        log.trace("标准错误：" + stderrLine);
                    }
                    //only log for task log
                    String taskId = myProperties.getTaskCode();
                    if (StringUtils.startsWith(stderrLine, taskId + "ERROR")) {
                        logSelfService.infoOut("标准错误：" + stderrLine);
                    }
                    Thread.sleep(100);
                }
            } catch (Exception e) {
                String error = MessageFormat.format("读取标准错误时出错：{0}", e.getMessage());
                throw new RuntimeException(error);
            } finally {
                latch.countDown();
            }
        });

        int exitCode = -99;
        if (Objects.nonNull(process)) {
            try {
                // The method waits for the process to exit and then for both readers to reach end
                // of stream. The completion message below is therefore logged after all forwarded
                // output.
                exitCode = process.waitFor();
                latch.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e.getClass() + ": " + e.getMessage());
            }
        }
        String msg = MessageFormat.format("执行 `{0}` 完毕 ，返回 {1}", cmd, exitCode);
        logSelfService.infoOut(msg);
        log.info(msg);
        return exitCode;
    }

    /**
     * 在指定目录下查找以下任一文件：
     * <ul>
     *     <li>pyfat_implement.py</li>
     *     <li>pyfat_implement.*.so</li>
     * </ul>
     */
    private Path findPyfat() {
        String taskCode = myProperties.getTaskCode();
        Path taskDir = myProperties.getCepingBaseDir().resolve("projects").resolve(taskCode);
        try (Stream<Path> pathStream = Files.find(
                taskDir,
                4,
                (path, attr) -> {
                    String fileName = path.getFileName().toString();
                    // && binds before ||. The .py name must match exactly, case-sensitive, while
                    // the .so case needs a case-insensitive pyfat_implement prefix and a ".so"
                    // ending. A name like "pyfat_implement.cpython-38.so" therefore matches. If
                    // several files match, findAny may return any of them.
                    return "pyfat_implement.py".equals(fileName)
                            || StringUtils.startsWithIgnoreCase(fileName, "pyfat_implement") && StringUtils.endsWith(fileName, ".so");
                }
        )) {
            return pathStream.findAny().orElseThrow(() -> new BusinessException("必须包含`pyfat_implement.py`或者`pyfat_implement.*.so`"));
        } catch (IOException e) {
            logSelfService.error("在 " + taskDir + " 查找pyfat时出错：" + e.getMessage());
            throw new RuntimeException("在 " + taskDir + " 查找pyfat时出错：" + e.getMessage());
        }
    }

    /**
     * Unpacks tars/<taskFileName> into projects/<taskCode> with the tar command and then sets
     * permissions on the tree. shutdown is reached only if both steps succeed.
     */
    @Async
    @Override
    public void decompress() {

        Path tarFile = findTarByFileName();

        String taskCode = myProperties.getTaskCode();
        Path taskDir = myProperties.getCepingBaseDir().resolve("projects").resolve(taskCode);
        try {
            DecompressSelfUtils.decompressTarByTarCmd(tarFile, taskDir, logSelfService);
            DecompressUtils.permAll777(taskDir);
        } catch (Exception e) {
            logSelfService.error("解压缩出错：" + e.getClass() + "：" + e.getMessage());
            throw new RuntimeException(e.getMessage());
        }
        logSelfService.shutdown("解压执行结束");
    }

    /**
     * This only confirms that findPyfat succeeds after unpacking. A missing entry file ends it
     * with findPyfat's BusinessException before shutdown.
     */
    @Async
    @Override
    public void checkDir() {
        Path pyfat = findPyfat();
        String msg = MessageFormat.format("检查文件结构无误，{0}", pyfat);
        logSelfService.progressNum(msg);
        logSelfService.shutdown("文件检查执行结束");
    }

    @Async
    @Override
    public void envConfig() {
        Path pyfat = findPyfat();
        Path toolsDir = pyfat.resolveSibling("tools");
        Path envConfigSh = toolsDir.resolve("env_config.sh");
        // The script is optional. When it is absent, no authOk is sent and only shutdown is
        // called. The script path is run directly by exec, so the file must be executable.
        if (Files.exists(envConfigSh)) {
            int exitCode = runCmdWithEnv(envConfigSh.toString(), extraEnv(pyfat.getParent()), toolsDir);
            if (0 != exitCode) {
                String envConfigMsg = MessageFormat.format("执行 `{0}` 返回非零（{1}）", envConfigSh, exitCode);
                logSelfService.error(envConfigMsg);
                throw new IllegalStateException(envConfigMsg);
            } else {
                logSelfService.authOk("环境脚本成功");
            }
        }
        logSelfService.shutdown("环境设置执行结束");
    }

    /**
     * Creates auth/<taskCode>_fingerprint.txt by running tools/gen_fingerprint.sh with that path
     * as its argument, then uploads it. fingerprintFileData and saveFingerprintFile read the same
     * path.
     */
    @Async
    @Override
    public void genFingerprint() {
        Path pyfat = findPyfat();
        Path toolsDir = pyfat.resolveSibling("tools");
        String taskCode = myProperties.getTaskCode();
        Path taskDir = myProperties.getCepingBaseDir().resolve("projects").resolve(taskCode);
        Path fingerprintFile = taskDir.resolve("auth").resolve(taskCode + "_fingerprint.txt");
        // The script writes to this path, so its directory has to exist before the command runs.
        if (!Files.exists(fingerprintFile.getParent())) {
            try {
                Files.createDirectories(fingerprintFile.getParent());
            } catch (IOException e) {
                String error = MessageFormat.format("创建目录 {0} 失败：{1}", fingerprintFile.getParent(), e.getMessage());
                logSelfService.infoOut(error);
                throw new RuntimeException(error);
            }
        }

        // tools/gen_fingerprint.sh
        Path fingerprintSh = toolsDir.resolve("gen_fingerprint.sh");
        if (Files.exists(fingerprintSh)) {
            String cmd = fingerprintSh + " " + fingerprintFile;
            int exitCode = runCmdWithEnv(cmd, extraEnv(pyfat.getParent()), toolsDir);
            if (0 != exitCode) {
                String error = MessageFormat.format("执行 `{0}` 返回非零（{1}）", cmd, exitCode);
                logSelfService.infoOut(error);
                throw new BusinessException(error);
            } else {
                // Exit code 0 alone is not enough. The script must also have created the file, or
                // the step fails with BusinessException.
                if (Files.exists(fingerprintFile)) {
                    try {
                        cepingFileService.upload(fingerprintFile);
                    } catch (IOException e) {
                        throw new BusinessException("上传文件 `" + fingerprintFile + "` 出错：" + e.getMessage());
                    }
                    String fingerFileFoundMsg = MessageFormat.format("生成了指纹文件 {0}，请根据指纹文件进行授权", fingerprintFile.getFileName());
                    logSelfService.needAuth(fingerFileFoundMsg);
                } else {
                    String fingerFileNotFoundMsg = MessageFormat.format("未找到指纹文件 {0}", fingerprintFile);
                    logSelfService.infoOut(fingerFileNotFoundMsg);
                    throw new BusinessException(fingerFileNotFoundMsg);
                }
            }
        } else {
            // Without gen_fingerprint.sh, the task is treated as not needing authorization.
            logSelfService.authOk("不需要授权");
        }
        logSelfService.shutdown("指纹执行结束");
    }

    /**
     * Finds a tar whose name has three '_'-separated parts, the middle one letters only, and the
     * last one equal to taskCode. For example, "model-1.0_ABC_T001.tar.gz" gives group 3 "T001".
     * find is anchored only at the end, so extra leading text such as "x_" is skipped over.
     */
    private Path findTarByRegex() {
        Path tarDir = myProperties.getCepingBaseDir().resolve("tars");
        String taskCode = myProperties.getTaskCode();
        if (!Files.exists(tarDir)) {
            throw new IllegalStateException("没有tars目录：" + tarDir);
        }

        final Pattern baoNamePattern = Pattern.compile("([0-9A-Za-z-.]+)_([A-Za-z]+)_([0-9A-Za-z-.]+)\\.tar(?:\\.gz)?$");

        try (Stream<Path> pathStream = Files.find(
                tarDir,  //源目录
                4,
                (path, attr) -> {
                    if (Files.isDirectory(path)) {
                        return false;
                    } else {
                        String fileName = path.getFileName().toString();
                        Matcher matcher = baoNamePattern.matcher(fileName);
                        if (matcher.find()) {
                            String foundTaskCode = matcher.group(3);
                            return foundTaskCode.equals(taskCode);
                        } else {
                            return false;
                        }
                    }
                }
        )) {
            return pathStream.findAny().orElseThrow(() -> new BusinessException("没有找到 `" + taskCode + "` 对应的包"));
        } catch (IOException e) {
            throw new RuntimeException("查找tar时出错：" + e.getMessage());
        }
    }

    /**
     * Matches the file name exactly against taskFileName, at most 4 levels under tars. Each
     * visited file is logged at info level.
     */
    private Path findTarByFileName() {
        Path tarDir = myProperties.getCepingBaseDir().resolve("tars");
        String taskFileName = myProperties.getTaskFileName();
        if (!Files.exists(tarDir)) {
            throw new IllegalStateException("没有tars目录：" + tarDir);
        }

        try (Stream<Path> pathStream = Files.find(
                tarDir,  //源目录
                4,
                (path, attr) -> {
                    if (Files.isDirectory(path)) {
                        return false;
                    } else {
                        String foundTaskFileName = path.getFileName().toString();
                        log.info("foundTaskFileName {}", foundTaskFileName);
                        log.info("taskFileName {}", taskFileName);
                        return foundTaskFileName.equals(taskFileName);
                    }
                }
        )) {
            return pathStream.findAny().orElseThrow(() -> new BusinessException("未找到文件 `" + taskFileName + "`"));
        } catch (IOException e) {
            throw new RuntimeException("查找tar时出错：" + e.getMessage());
        }
    }

    /**
     * 在自己的目录保存授权文件，文件名以taskid开头
     */
    private Path saveAuthorizeFile(byte[] data) {
        // The fixed name <taskCode>_authorize.txt means each new upload replaces the previous
        // file.
        String taskCode = myProperties.getTaskCode();
        Path taskDir = myProperties.getCepingBaseDir().resolve("projects").resolve(taskCode);
        Path authDir = taskDir.resolve("auth");
        Path authorizeFile = authDir.resolve(taskCode + "_authorize.txt");
        try {
            // The old file is deleted because writing with only CREATE does not truncate. Shorter
            // new data would otherwise leave the old tail behind. The directory is created only
            // when no file exists yet.
            if (Files.exists(authorizeFile)) {
                // 清理旧的授权文件
                Files.delete(authorizeFile);
            } else {
                if (!Files.exists(authorizeFile.getParent())) {
                    Files.createDirectories(authorizeFile.getParent());
                }
            }
            Files.write(authorizeFile, data, StandardOpenOption.CREATE);
        } catch (IOException e) {
            String error = MessageFormat.format("保存授权文件 {0} 失败：{1}", authorizeFile, e.getMessage());
            logSelfService.infoOut(error);
            throw new RuntimeException(error);
        }
        if (log.isTraceEnabled()) {
            log.trace("保存了授权文件 {}", authorizeFile);
        }
        logSelfService.infoOut(MessageFormat.format("保存了授权文件 {0}", authorizeFile));
        return authorizeFile;
    }

    /**
     * startAuth is called before the script lookup, so a missing authorize.sh is still reported as
     * a failed authorization. Unlike envConfig and genFingerprint, this script is required.
     */
    private void doAuthorize(Path authorizeFile) {
        logSelfService.startAuth();
        Path pyfat = findPyfat();
        Path toolsDir = pyfat.resolveSibling("tools");

        // 在tools目录下找authorize.sh
        Path authorizeSh = toolsDir.resolve("authorize.sh");
        if (Files.exists(authorizeSh)) {
            // 以授权文件路径作为 authorize.sh 的参数
            String cmd = authorizeSh + " " + authorizeFile;
            int exitCode = runCmdWithEnv(cmd, extraEnv(pyfat.getParent()), toolsDir);
            if (0 != exitCode) {
                String error = MessageFormat.format("执行 `{0}` 返回非零（{1}）", cmd, exitCode);
                logSelfService.infoOut(error);
                throw new BusinessException(error);
            } else {
                logSelfService.authOk("授权成功");
            }
        } else {
            logSelfService.error("授权失败");
            throw new IllegalStateException("未找到授权脚本 " + authorizeSh);
        }
    }

    @Override
    public String userMsg() {
        return logSelfService.userMsg();
    }

    @Deprecated
    @Override
    public Map<Integer, String> cmd(String cmd) {
        Process process;
        try {
            if (log.isTraceEnabled()) {
                log.trace("执行命令：{}", cmd);
            }
            process = Runtime.getRuntime().exec(cmd);
        } catch (IOException e) {
            String error = MessageFormat.format("执行 {0} 出错：{1}", cmd, e.getMessage());
            throw new RuntimeException(error);
        }
        CountDownLatch latch = new CountDownLatch(2);

        // Both reader tasks append to this one buffer, so stdout and stderr lines appear mixed in
        // arrival order. StringBuffer keeps each single append atomic.
        final StringBuffer sb = new StringBuffer();
        // 处理标准输出
        executor.execute(() -> {
            try (BufferedReader stdoutReader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String stdoutLine;
                while ((stdoutLine = stdoutReader.readLine()) != null) {
                    sb.append(stdoutLine).append("\n");
                }
            } catch (Exception e) {
                String error = MessageFormat.format("读取标准输出时出错：{0}", e.getMessage());
                throw new RuntimeException(error);
            } finally {
                latch.countDown();
            }
        });

        // 处理标准错误
        executor.execute(() -> {
            try (BufferedReader stderrReader = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
                String stderrLine;
                while ((stderrLine = stderrReader.readLine()) != null) {
                    sb.append(stderrLine).append("\n");
                }
            } catch (Exception e) {
                String error = MessageFormat.format("读取标准错误时出错：{0}", e.getMessage());
                throw new RuntimeException(error);
            } finally {
                latch.countDown();
            }
        });

        int exitCode = -99;
        if (Objects.nonNull(process)) {
            try {
                exitCode = process.waitFor();
                latch.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e.getClass() + ": " + e.getMessage());
            }
        }
        // Every appended line ends in "\n", so this removes only the final one. Output "a\nb\n"
        // becomes "a\nb", and empty output stays "".
        if (sb.lastIndexOf("\n") >= 0) {
            sb.deleteCharAt(sb.lastIndexOf("\n"));
        }
        Map<Integer, String> result = new HashMap<>(1);
        result.put(exitCode, sb.toString());
        return result;
    }

    @Override
    public ResponseEntity<byte[]> fingerprintFileData() {
        // This is the same path genFingerprint writes and saveFingerprintFile uploads.
        String taskCode = myProperties.getTaskCode();
        Path file = myProperties.getCepingBaseDir()
                .resolve("projects")
                .resolve(taskCode)
                .resolve("auth")
                .resolve(taskCode + "_fingerprint.txt");
        return fileDownloadResponseEntity(file);
    }

    @Override
    public ResponseEntity<byte[]> resultFileData() {
        // Score files are read from score/<taskCode>, a separate tree from projects.
        String taskCode = myProperties.getTaskCode();
        Path file = myProperties.getCepingBaseDir()
                .resolve("score")
                .resolve(taskCode)
                .resolve(taskCode + "_score.txt");
        return fileDownloadResponseEntity(file);
    }

    @Override
    public byte[] resultPageStr() {
        String taskCode = myProperties.getTaskCode();
        Path file = myProperties.getCepingBaseDir()
                .resolve("score")
                .resolve(taskCode)
                .resolve(taskCode + ".html");
        try {
            return Files.readAllBytes(file);
        } catch (IOException e) {
            // Unlike the download endpoints, a missing page here is an exception rather than a
            // 404.
            throw new BusinessException("读取文件 `" + file + "` 失败：" + e.getMessage());
        }
    }

    @Override
    public Integer calculateScore(String cmd) {
        // With no extra environment and a null workdir, the command runs with the JVM's
        // environment and working directory. Its stdout still goes through the NELIVA_ prefix
        // routing, and the exit code is returned as-is.
        return runCmdWithEnv(cmd, Collections.emptyMap(), null);
    }

    @Override
    public void saveFingerprintFile() {
        // This is the same path genFingerprint creates. It uploads the file again on request and
        // fails with BusinessException if it is absent.
        Path fingerprintFile = myProperties.getCepingBaseDir().resolve("projects").resolve(myProperties.getTaskCode()).resolve("auth").resolve(myProperties.getTaskCode() + "_fingerprint.txt");
        if (!Files.exists(fingerprintFile)) {
            String msg = MessageFormat.format("未找到指纹文件 {0}", fingerprintFile);
            throw new BusinessException(msg);
        } else {
            try {
                cepingFileService.upload(fingerprintFile);
            } catch (IOException e) {
                throw new BusinessException("上传指纹文件出错: " + e.getMessage());
            }
        }
    }

    @Override
    public void saveResultFile() {
        String taskCode = myProperties.getTaskCode();
        // This is the same file resultFileData serves.
        Path scoreFile = myProperties.getCepingBaseDir().resolve("score").resolve(taskCode).resolve(taskCode + "_score.txt");
        if (!Files.exists(scoreFile)) {
            throw new BusinessException("未找到测试结果文件 " + scoreFile);
        } else {
            try {
                cepingFileService.upload(scoreFile);
            } catch (IOException e) {
                throw new BusinessException("上传测试结果文件出错: " + e.getMessage());
            }
        }
    }

    @Async
    @Override
    public void envRestart() {
        Path pyfat = findPyfat();
        Path toolsDir = pyfat.resolveSibling("tools");

        Path envRestart = toolsDir.resolve("env_restart.sh");
        // The script is optional, and no success event is logged when it runs. Only a nonzero exit
        // is reported, and it skips shutdown.
        if (Files.exists(envRestart)) {
            int exitCode = runCmdWithEnv(envRestart.toString(), extraEnv(pyfat.getParent()), toolsDir);
            if (0 != exitCode) {
                String envRestartMsg = MessageFormat.format("执行 `{0}` 返回非零（{1}）", envRestart, exitCode);
                logSelfService.infoOut(envRestartMsg);
                throw new IllegalStateException(envRestartMsg);
            }
        }
        logSelfService.shutdown("重启环境结束");
    }

    /**
     * Reads the whole file into memory. A missing file becomes a 404 with no body, because
     * Files.readAllBytes throws NoSuchFileException, and any other failure becomes a 500.
     */
    private ResponseEntity<byte[]> fileDownloadResponseEntity(Path file) {
        try {
            final byte[] body = Files.readAllBytes(file);
            return fileDownloadResponseEntity(body, file.getFileName().toString());
        } catch (FileNotFoundException | NoSuchFileException fe) {
            if (log.isInfoEnabled()) {
                log.info("未找到要下载的文件 {}", fe.getMessage());
            }
            return new ResponseEntity<>(null, new HttpHeaders(), HttpStatus.NOT_FOUND);
        } catch (Exception e) {
            log.error("read file {} error：{}", file, e.getMessage());
            return new ResponseEntity<>(null, new HttpHeaders(), HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    private ResponseEntity<byte[]> fileDownloadResponseEntity(byte[] data, String name) {
        HttpHeaders headers = new HttpHeaders();
        // The name is inserted unquoted, so the header is exactly "attachment;filename=<name>".
        headers.add("Content-Disposition", "attachment;filename=" + name);
        return new ResponseEntity<>(data, headers, HttpStatus.OK);
    }


}
