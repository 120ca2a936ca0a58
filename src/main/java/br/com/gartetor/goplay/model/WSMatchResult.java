package br.com.gartetor.goplay.model;

/**
 * The answer to an invite; nothing in it is read.
 */
public class WSMatchResult {
}
