package de.mibetix.tse;

/**
 * Anmeldung des Hosts mit der Antwort auf die Challenge.
 */
public class TseAuthenticateHostInput extends TseInput {

	private String userId;
	private String hash;

	public TseAuthenticateHostInput(String userId, String hash) {
		super();
		this.userId = userId;
		this.hash = hash;
	}

}
