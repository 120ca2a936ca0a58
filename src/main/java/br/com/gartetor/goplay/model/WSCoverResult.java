/*
 * Gson target for a cover lookup; the image address sits at cover.source, and cover is null when
 * absent.
 */
package br.com.gartetor.goplay.model;

/**
 * The Graph API's cover answer.
 */
public class WSCoverResult {

	private Cover cover;

	public static class Cover {
		private String source;

		public String getSource() {
			return source;
		}
	}

	public Cover getCover() {
		return cover;
	}
}
