/*
 * A Person list as a class of its own, so Gson can read a JSON array into it by class.
 */
package br.com.gartetor.goplay.model;

import java.util.ArrayList;

public class People extends ArrayList<Person> {
}
