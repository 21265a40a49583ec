package de.dorvaza.quickandeasy.update;

/**
 * Fehlerinformation für ein Produkt
 */
public final class UpdateError {
	/**
	 * Stays -1 when the error comes from an exception or a local failure rather than from the
	 * server.
	 */
	public long errorCode = -1;
	public String message;
	public Exception exception;
}
