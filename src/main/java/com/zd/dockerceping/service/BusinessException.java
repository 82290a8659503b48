/*
 * Unchecked exception that carries only a message, with no cause.
 */
package com.zd.dockerceping.service;

public class BusinessException extends RuntimeException {

    public BusinessException(String message) {
        super(message);
    }
}
