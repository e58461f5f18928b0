/*
 * Holds a fixed table of 51 US state entries (the 50 states plus the District of Columbia), each
 * with its server code and display name, and every entry has no city list. getAll hands out the
 * table for a picker, and forCode finds an entry by code.
 */
package com.obbelia.android;

/**
 * A state of the card holder's address: the code the server takes, the name shown, and the city
 * names offered for it (null when there is no list).
 */
final class CardState
{
	/**
	 * Entries are in name order, with the District of Columbia between Delaware and Florida, and
	 * that order is the order callers get from getAll.
	 */
	private static final CardState[] ALL = new CardState[] {
		new CardState("AL", "Alabama", null),
		new CardState("AK", "Alaska", null),
		new CardState("AZ", "Arizona", null),
		new CardState("AR", "Arkansas", null),
		new CardState("CA", "California", null),
		new CardState("CO", "Colorado", null),
		new CardState("CT", "Connecticut", null),
		new CardState("DE", "Delaware", null),
		new CardState("DC", "District of Columbia", null),
		new CardState("FL", "Florida", null),
		new CardState("GA", "Georgia", null),
		new CardState("HI", "Hawaii", null),
		new CardState("ID", "Idaho", null),
		new CardState("IL", "Illinois", null),
		new CardState("IN", "Indiana", null),
		new CardState("IA", "Iowa", null),
		new CardState("KS", "Kansas", null),
		new CardState("KY", "Kentucky", null),
		new CardState("LA", "Louisiana", null),
		new CardState("ME", "Maine", null),
		new CardState("MD", "Maryland", null),
		new CardState("MA", "Massachusetts", null),
		new CardState("MI", "Michigan", null),
		new CardState("MN", "Minnesota", null),
		new CardState("MS", "Mississippi", null),
		new CardState("MO", "Missouri", null),
		new CardState("MT", "Montana", null),
		new CardState("NE", "Nebraska", null),
		new CardState("NV", "Nevada", null),
		new CardState("NH", "New Hampshire", null),
		new CardState("NJ", "New Jersey", null),
		new CardState("NM", "New Mexico", null),
		new CardState("NY", "New York", null),
		new CardState("NC", "North Carolina", null),
		new CardState("ND", "North Dakota", null),
		new CardState("OH", "Ohio", null),
		new CardState("OK", "Oklahoma", null),
		new CardState("OR", "Oregon", null),
		new CardState("PA", "Pennsylvania", null),
		new CardState("RI", "Rhode Island", null),
		new CardState("SC", "South Carolina", null),
		new CardState("SD", "South Dakota", null),
		new CardState("TN", "Tennessee", null),
		new CardState("TX", "Texas", null),
		new CardState("UT", "Utah", null),
		new CardState("VT", "Vermont", null),
		new CardState("VA", "Virginia", null),
		new CardState("WA", "Washington", null),
		new CardState("WV", "West Virginia", null),
		new CardState("WI", "Wisconsin", null),
		new CardState("WY", "Wyoming", null)
	};

	final String code;
	final String name;
	/**
	 * Null for every entry in this table.
	 */
	final String[] cities;

	CardState(String code, String name, String[] cities)
	{
		this.code = code;
		this.name = name;
		this.cities = cities;
	}

	String getName()
	{
		return name;
	}

	static CardState[] getAll()
	{
		// The table array itself is returned, so a caller that writes into it changes the states
		// every later caller sees.
		return ALL;
	}

	/**
	 * The state with this code, ignoring case, or null.
	 */
	static CardState forCode(String code)
	{
		// A linear scan over the 51 entries; the codes are distinct, so at most one can match.
		for (CardState state : ALL)
		{
			// equalsIgnoreCase is false for a null argument, so forCode(null) returns null, while
			// "ca" finds California.
			if (state.code.equalsIgnoreCase(code))
			{
				return state;
			}
		}
		return null;
	}
}
