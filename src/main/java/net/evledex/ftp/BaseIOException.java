/*
 * An IOException that keeps its cause in its own field, returned by getCause and
 * getInnerThrowable. Its initCause replaces that field on every call.
 */
package net.evledex.ftp;

import java.io.IOException;

public class BaseIOException extends IOException {

	private Throwable _cause;

	public BaseIOException() {
		super();
	}

	public BaseIOException(String msg) {
		super(msg);		
	}
	
	public BaseIOException(Throwable cause) {
		// A null cause throws NullPointerException here.
		super(cause.getMessage());		
		this._cause = cause;
	}

	public BaseIOException(String msg, Throwable cause) {
		super(msg);		
		this._cause = cause;
	}

	@Override
	public Throwable getCause() {
		return _cause;
	}
	
	public Throwable getInnerThrowable() {
		return this._cause;
	}

	@Override
	public Throwable initCause(Throwable cause) {
		this._cause = cause;
		return this;
	}


}
