/*
 * Collects string entries in their given order; parse appends them and returns this, so calls can
 * be chained.
 */
package me.gall.skuld.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds the entries of one id mapper meta value, e.g. SKULD_LEADERBOARD_ID_MAPPER, in their order.
 */
public class DataMapper<T> {

	private final List<String> entries = new ArrayList<String>();

	public DataMapper() {
	}

	public DataMapper<T> parse(String[] entries) {
		// Every call appends, so parsing twice keeps both sets, duplicates included.
		this.entries.addAll(Arrays.asList(entries));
		return this;
	}

	@Override
	public String toString() {
		return entries.toString();
	}
}
