/*
 * Carries an email and password pair as public, mutable fields.
 */
package net.evledex.ultinavi.classes;

public class LoginCredentials {
	public String email;
	public String password;
}
