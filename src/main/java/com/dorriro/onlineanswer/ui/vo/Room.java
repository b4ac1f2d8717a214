package com.dorriro.onlineanswer.ui.vo;

/**
 * 房间: one room of the hall list. status is a RoomListActivity.State value (0 empty, 1 waiting,
 * 2 running); icon -1 means the owner's custom avatar cusIcon.
 */
public class Room {
	private int id;
	private String owner;
	private int icon;
	private String cusIcon;
	private int status;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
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

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
