package com.miledor.minerva.client.android.exception;

/**
 * Exception which indicates that the push channel has
 * been closed.
 * 
 *
 */
public class PushChannelClosedException extends Exception {

	/**
	 * Fixed serial version; this exception declares no fields of its own.
	 */
	private static final long serialVersionUID = 1L;

}
