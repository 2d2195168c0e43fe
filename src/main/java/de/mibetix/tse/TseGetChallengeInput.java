package de.mibetix.tse;

/**
 * Fordert eine Challenge für den Benutzer an.
 */
public class TseGetChallengeInput extends TseInput {

	private String userId;

	public TseGetChallengeInput(String userId) {
		super();
		this.userId = userId;
	}

}
