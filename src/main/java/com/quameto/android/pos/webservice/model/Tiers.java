package com.quameto.android.pos.webservice.model;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Price tiers of the account, as the JSON array "tiers" of the account response. Each tier covers
 * contact counts up to its limit.
 */
public class Tiers extends ArrayList<Tier> {

	/**
	 * The tier with the lowest limit that still holds value; above every limit, the highest tier.
	 * Null when there are no tiers.
	 */
	public Tier getTierForValue(int value) {
		ArrayList<Tier> sorted = new ArrayList<Tier>(this);
		Collections.sort(sorted);
		for (Tier tier : sorted) {
			if (value <= tier.limit) {
				return tier;
			}
		}
		return sorted.isEmpty() ? null : sorted.get(sorted.size() - 1);
	}

}
