package de.mibetix.tse;

/**
 * Registriert einen Client in der TSE.
 */
public class TseRegisterClientInput extends TseInput {

	private String clientId;

	public TseRegisterClientInput(String clientId) {
		super();
		this.clientId = clientId;
	}

}
