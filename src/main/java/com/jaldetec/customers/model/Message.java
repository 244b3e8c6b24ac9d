package com.jaldetec.customers.model;

/**
 * One chat row: its text, the time or status shown under it, and the side it is drawn on.
 */
public class Message {
	private String body;
	private String time;
	private boolean isLeft;

	public Message(String body, String time, boolean isLeft) {
		this.body = body;
		this.time = time;
		this.isLeft = isLeft;
	}

	public String getBody() {
		return body;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public boolean isLeft() {
		return isLeft;
	}
}
