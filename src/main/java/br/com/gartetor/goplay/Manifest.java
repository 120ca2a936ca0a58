/*
 * Holds the app's C2D_MESSAGE permission name as a constant for code to reference.
 */
package br.com.gartetor.goplay;

public final class Manifest {

	public static final class permission {
		public static final String C2D_MESSAGE = "br.com.gartetor.goplay.permission.C2D_MESSAGE";
	}
}
