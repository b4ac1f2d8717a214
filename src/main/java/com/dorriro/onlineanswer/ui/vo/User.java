/*
 * Holds one player's profile and match state. The fields are read and written through plain
 * getters and setters, with the public status field used directly. Nothing is checked or derived;
 * values are stored as the caller gives them.
 */
package com.dorriro.onlineanswer.ui.vo;

import org.json.JSONArray;

/**
 * 玩家: one seat of a match. A new User is an empty seat: userid 0 and team -1, so it belongs to
 * no team. icon -1 means the custom avatar cusIcon.
 */
public class User {
	/**
	 * Values of the public status field; 0, its default, is neither of them.
	 */
	public static final int STATUS_OFFLINE = 1;
	public static final int STATUS_FAIL = 2;

	/** 0 while playing, else STATUS_OFFLINE or STATUS_FAIL */
	public int status;

	/**
	 * Stays 0 until setUserid is called.
	 */
	private int userid;
	private String username;
	private String nickname;
	private int level;
	private String title;
	private String announce;
	private int team = -1;
	private int life;
	private int icon;
	private String cusIcon;
	private int energy;
	private boolean underProt;
	/**
	 * Kept as the raw JSON array by reference. The setter stores the caller's array and the getter
	 * returns that same object, so a change made through one side shows in the other.
	 */
	private JSONArray achievement;

	public int getUserid() {
		return userid;
	}

	public void setUserid(int userid) {
		this.userid = userid;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAnnounce() {
		return announce;
	}

	public void setAnnounce(String announce) {
		this.announce = announce;
	}

	public int getTeam() {
		return team;
	}

	public void setTeam(int team) {
		this.team = team;
	}

	public int getLife() {
		return life;
	}

	public void setLife(int life) {
		this.life = life;
	}

	public int getIcon() {
		return icon;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public String getCusIcon() {
		return cusIcon;
	}

	public void setCusIcon(String cusIcon) {
		this.cusIcon = cusIcon;
	}

	public int getEnergy() {
		return energy;
	}

	public void setEnergy(int energy) {
		this.energy = energy;
	}

	public boolean isUnderProt() {
		return underProt;
	}

	public void setUnderProt(boolean underProt) {
		this.underProt = underProt;
	}

	public JSONArray getAchievement() {
		return achievement;
	}

	public void setAchievement(JSONArray achievement) {
		this.achievement = achievement;
	}
}
