package com.miledor.minerva.client.android.exception;

/**
 * Exception which indicates that the push url
 * is an invalid one.
 * 
 */
public class PushUrlInvalidException extends Exception {

	/**
	 * Fixed serial version; this exception declares no fields of its own.
	 */
	private static final long serialVersionUID = 1L;

}
