/*
 * Holds four string fields describing a device record, and toString prints all four in a bracketed
 * form.
 */
package br.com.fenvilix;

public class FenvilixDeviceInfo {
	
	public String alias;
	public String regId;
	public String optout;
	public String createdAt;
	
	public FenvilixDeviceInfo(String alias, String regId, String optout,
			String createdAt) {
		super();
		this.alias = alias;
		this.regId = regId;
		this.optout = optout;
		this.createdAt = createdAt;
	}

	@Override
	public String toString() {
		return "FenvilixDeviceInfo [alias=" + alias + ", regId=" + regId
				+ ", optout=" + optout + ", createdAt=" + createdAt + "]";
	}
	
}
