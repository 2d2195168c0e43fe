package de.mibetix.tse;

/**
 * Fragt die letzte Transaktion des Clients ab.
 */
public class TseGetLastTransactionResponseInput extends TseInput {

	private String clientId;

	public TseGetLastTransactionResponseInput(String clientId) {
		super();
		this.clientId = clientId;
	}

}
