/*
 * Gson target for an answer carrying a single player under user.
 */
package br.com.gartetor.goplay.model;

public class WSUsuarioResult {

	private Person user;

	public Person getUser() {
		return user;
	}
}
