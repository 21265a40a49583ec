/*
 * Mutable holder that LoginTask's response callback fills in: state code, HTTP status, server
 * message and any caught exception.
 */
package de.dorvaza.quickandeasy.login;

public final class LoginResult {

	/**
	 * Status des Logins.
	 *
	 * 1 = erfolgreich, 3 = Ausnahme aufgetreten, 4 = Fehler.
	 */
	public int state = 1;

	/**
	 * HTTP-Status-Code der Server-Antwort.
	 */
	public int status = 0;

	/**
	 * Fehlernachricht des Servers.
	 */
	public String message = null;

	/**
	 * Fehler der waehrend eines {@link LoginTask} auftrat.
	 */
	public Exception error = null;

}
