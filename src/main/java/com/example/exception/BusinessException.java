/*
 * Unchecked exception that carries an integer error code with its message; the example application
 * answers it with HTTP 400.
 */
package com.example.exception;

import lombok.Getter;

/**
 * 业务异常，带错误码
 */
@Getter
public class BusinessException extends RuntimeException {
    /**
     * 错误码
     */
    private final int code;

    public BusinessException(int code, String message) {
        super(message);
        this.code = code;
    }
}
