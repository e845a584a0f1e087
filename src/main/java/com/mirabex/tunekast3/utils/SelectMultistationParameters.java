package com.mirabex.tunekast3.utils;

import com.mirabex.tunekast3.models.MultistationItem;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The stations handed to the station picker in an intent extra.
 */
public class SelectMultistationParameters implements Serializable {

	/**
	 * The fixed id keeps serialized extras readable as long as the class stays compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Starts empty, not null.
	 */
	private ArrayList<MultistationItem> items = new ArrayList<MultistationItem>();

	public ArrayList<MultistationItem> getItems() {
		return items;
	}

	public void setItems(ArrayList<MultistationItem> items) {
		this.items = items;
	}
}
