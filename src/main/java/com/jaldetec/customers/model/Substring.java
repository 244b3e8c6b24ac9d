/*
 * Holds a private length and offset; only a no-argument constructor is defined.
 */
package com.jaldetec.customers.model;

public class Substring {
	private int length;
	private int offset;

	public Substring() {
		super();
	}

}
