/*
 * A runtime exception that carries a numeric status code, usually taken from StateEnum, next to
 * its message.
 */
package com.lc.ibps.base.core.exception;

/**
 * 平台的运行时异常，带状态码。
 */
public class BaseException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final int code;

	public BaseException(int code, String message) {
		super(message);
		this.code = code;
	}

	public BaseException(int code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	public BaseException(Throwable cause) {
		super(cause);
		// An exception built only from a cause has code 0.
		this.code = 0;
	}

	public int getCode() {
		return code;
	}
}
