/*
 * Request input that closes an earlier transaction: the client, data, type and extra fields of the
 * start input, plus the number that start returned.
 */
package de.mibetix.tse;

/**
 * Beendet die Transaktion mit der Nummer aus StartTransaction; processData ist base64 kodiert.
 */
public class TseFinishTransactionInput extends TseInput {

	private String clientId;
	/**
	 * Boxed, so it may be left null; the constructor stores whatever it is given.
	 */
	private Long transactionNumber;
	private String processData;
	private String processType;
	private String additionalData;

	public TseFinishTransactionInput(String clientId, Long transactionNumber, String processData, String processType, String additionalData) {
		super();
		this.clientId = clientId;
		this.transactionNumber = transactionNumber;
		this.processData = processData;
		this.processType = processType;
		this.additionalData = additionalData;
	}

}
