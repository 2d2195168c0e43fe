/*
 * Request input carrying only the user id whose host login is ended.
 */
package de.mibetix.tse;

/**
 * Meldet den Host ab.
 */
public class TseDeauthenticateHostInput extends TseInput {

	private String userId;

	public TseDeauthenticateHostInput(String userId) {
		super();
		this.userId = userId;
	}

}
