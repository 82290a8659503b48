/*
 * Keeps every message in memory for the bean's lifetime and also writes it to the application log
 * at INFO. Nothing is ever removed, so userMsg grows across calls and tasks, and the test
 * therefore reads only the text added after its own call.
 */
package com.zd.dockerceping.service;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class LogSelfServiceImpl implements LogSelfService {

    private static final Logger log = LoggerFactory.getLogger(LogSelfServiceImpl.class);

    /**
     * Copy-on-write lets async steps append while a request joins the list, without locking; each
     * append copies the whole array.
     */
    private final List<String> lines = new CopyOnWriteArrayList<>();

    private void add(String line) {
        lines.add(line);
        log.info(line);
    }

    @Override
    public void startEval() {
        add("startEval");
    }

    @Override
    public void startAuth() {
        add("startAuth");
    }

    @Override
    public void progressNum(String msg) {
        add("progressNum: " + msg);
    }

    @Override
    public void progressFix(String msg) {
        add("progressFix: " + msg);
    }

    @Override
    public void error(String msg) {
        add("error: " + msg);
    }

    @Override
    public void doneSimple(String msg) {
        add("doneSimple: " + msg);
    }

    @Override
    public void doneFull(String msg) {
        add("doneFull: " + msg);
    }

    @Override
    public void wrong(String msg) {
        add("wrong: " + msg);
    }

    @Override
    public void needAuth(String msg) {
        add("needAuth: " + msg);
    }

    @Override
    public void authOk(String msg) {
        add("authOk: " + msg);
    }

    @Override
    public void infoOut(String msg) {
        add("infoOut: " + msg);
    }

    @Override
    public void shutdown(String msg) {
        add("shutdown: " + msg);
    }

    @Override
    public String userMsg() {
        // No trailing newline: lines a and b give "a\nb", and the test's endsWith check relies on
        // this.
        return String.join("\n", lines);
    }
}
