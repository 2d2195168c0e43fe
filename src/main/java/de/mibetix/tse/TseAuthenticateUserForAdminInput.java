package de.mibetix.tse;

/**
 * Anmeldung als Admin: Benutzer, PIN und die Antwort auf die Challenge.
 */
public class TseAuthenticateUserForAdminInput extends TseInput {

	private String userId;
	private String pin;
	private String hash;

	public TseAuthenticateUserForAdminInput(String userId, String pin, String hash) {
		super();
		this.userId = userId;
		this.pin = pin;
		this.hash = hash;
	}

}
