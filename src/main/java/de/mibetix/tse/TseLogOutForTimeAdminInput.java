package de.mibetix.tse;

/**
 * Meldet den Client als Zeit-Admin ab.
 */
public class TseLogOutForTimeAdminInput extends TseInput {

	private String clientId;

	public TseLogOutForTimeAdminInput(String clientId) {
		super();
		this.clientId = clientId;
	}

}
