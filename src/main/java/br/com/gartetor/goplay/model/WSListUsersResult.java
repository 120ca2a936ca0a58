/*
 * Gson target for a player list answer, read from its users array.
 */
package br.com.gartetor.goplay.model;

public class WSListUsersResult {

	private People users;

	public People getUsers() {
		return users;
	}
}
