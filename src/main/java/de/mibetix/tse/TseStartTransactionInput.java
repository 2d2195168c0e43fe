/*
 * Request input that opens a transaction for one client; it has no transaction number, because the
 * finish input carries that.
 */
package de.mibetix.tse;

/**
 * Startet eine Transaktion für den Client.
 */
public class TseStartTransactionInput extends TseInput {

	private String clientId;
	private String processData;
	private String processType;
	private String additionalData;

	public TseStartTransactionInput(String clientId, String processData, String processType, String additionalData) {
		super();
		this.clientId = clientId;
		this.processData = processData;
		this.processType = processType;
		this.additionalData = additionalData;
	}

}
