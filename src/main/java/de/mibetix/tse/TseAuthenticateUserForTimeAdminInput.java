package de.mibetix.tse;

/**
 * Anmeldung des Clients als Zeit-Admin: PIN und die Antwort auf die Challenge.
 */
public class TseAuthenticateUserForTimeAdminInput extends TseInput {

	private String clientId;
	private String pin;
	private String hash;

	public TseAuthenticateUserForTimeAdminInput(String clientId, String pin, String hash) {
		super();
		this.clientId = clientId;
		this.pin = pin;
		this.hash = hash;
	}

}
