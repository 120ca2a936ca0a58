/*
 * Gson target for the sports list. Only checked can change after parsing: SportAdapter sets it
 * from its check boxes, and it reads false when the answer leaves it out.
 */
package br.com.gartetor.goplay.model;

import java.util.ArrayList;

public class WSSportResult {

	private ArrayList<Sports> sports;

	public static class Sports {
		private Integer id;
		private String name;
		private boolean checked;

		public Integer getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public boolean getChecked() {
			return checked;
		}

		public void setChecked(boolean checked) {
			this.checked = checked;
		}
	}

	public ArrayList<Sports> getSports() {
		return sports;
	}
}
