/*
 * Gathers messages for the user by kind (progress, outcomes, errors, authorization), and userMsg
 * returns the whole record as one text for clients to poll.
 */
package com.zd.dockerceping.service;

/**
 * 记录给用户看的消息，每行 `方法名: 内容`
 */
public interface LogSelfService {

    void startEval();

    void startAuth();

    void progressNum(String msg);

    void progressFix(String msg);

    void error(String msg);

    void doneSimple(String msg);

    void doneFull(String msg);

    void wrong(String msg);

    void needAuth(String msg);

    void authOk(String msg);

    void infoOut(String msg);

    void shutdown(String msg);

    String userMsg();
}
