/*
 * Binds settings under the my prefix, such as my.ceping-base-dir and my.file-server-url, into a
 * mutable bean. The setters are public, so values can also change while the application runs, and
 * the test uses this to switch the current task.
 */
package com.zd.dockerceping.config;

import java.nio.file.Path;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "my")
public class MyProperties {

    /**
     * 测评根目录，其下有 tars、projects、score
     */
    private Path cepingBaseDir;
    /**
     * The test expects task files under projects/<taskCode> and score/<taskCode> of the base
     * directory, and derived names such as <taskCode>_fingerprint.txt.
     */
    private String taskCode;
    private String taskFileName;
    /**
     * 平台测评脚本的路径
     */
    private String evalShell;
    /**
     * 平台文件服务器的地址
     */
    private String fileServerUrl;

    public Path getCepingBaseDir() {
        return cepingBaseDir;
    }

    public void setCepingBaseDir(Path cepingBaseDir) {
        this.cepingBaseDir = cepingBaseDir;
    }

    public String getTaskCode() {
        return taskCode;
    }

    public void setTaskCode(String taskCode) {
        this.taskCode = taskCode;
    }

    public String getTaskFileName() {
        return taskFileName;
    }

    public void setTaskFileName(String taskFileName) {
        this.taskFileName = taskFileName;
    }

    public String getEvalShell() {
        return evalShell;
    }

    public void setEvalShell(String evalShell) {
        this.evalShell = evalShell;
    }

    public String getFileServerUrl() {
        return fileServerUrl;
    }

    public void setFileServerUrl(String fileServerUrl) {
        this.fileServerUrl = fileServerUrl;
    }
}
