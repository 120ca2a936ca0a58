/*
 * Gson fills the fields by name from the answer's keys, so snake_case names such as profile_photo
 * must match those keys. Boxed numbers and lists stay null when a key is absent.
 */
package br.com.gartetor.goplay.model;

import java.util.List;

/**
 * A player as the API server answers it.
 */
public class Person {

	private Integer id;
	private String name;
	private String age;
	private String cover;
	private String profile_photo;
	private Integer skill_level;
	/**
	 * Each entry holds one shift number; the list is null when the answer has none.
	 */
	private List<Availables> availables;
	private String gender;
	private String phone;
	private List<WSSportResult.Sports> sports;
	/**
	 * Null for a player sent without coordinates, like {name:'c'} in the tests.
	 */
	private Double latitude;
	private Double longitude;

	/**
	 * A shift the player is available in, such as 23.
	 */
	public static class Availables {
		public int shift;
	}

	public Integer getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getAge() {
		return age;
	}

	public String getCover() {
		return cover;
	}

	public String getProfile_photo() {
		return profile_photo;
	}

	public Integer getSkill_level() {
		return skill_level;
	}

	public List<Availables> getAvailables() {
		return availables;
	}

	public String getGender() {
		return gender;
	}

	public String getPhone() {
		return phone;
	}

	public List<WSSportResult.Sports> getSports() {
		return sports;
	}

	public Double getLatitude() {
		return latitude;
	}

	public Double getLongitude() {
		return longitude;
	}
}
