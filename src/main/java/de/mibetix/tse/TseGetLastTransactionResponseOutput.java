/*
 * Holds the result of GetLastTransactionResponse: the transaction number, the log time stamp and
 * the signature counter. Every field is a wrapper or a String, so each one is null until its
 * setter has run.
 */
package de.mibetix.tse;

public class TseGetLastTransactionResponseOutput {

	/** Transaktionsnummer */
	private Long transactionNumber;
	/** Zeitstempel der Protokollierung in der TSE */
	private String logTime;
	/** Signaturzählerstand */
	private String signatureCounter;
	public Long getTransactionNumber() {
		return transactionNumber;
	}
	public void setTransactionNumber( Long transactionNumber ) {
		this.transactionNumber = transactionNumber;
	}
	public String getLogTime() {
		return logTime;
	}
	public void setLogTime( String logTime ) {
		this.logTime = logTime;
	}
	/**
	 * The counter is kept as a String here, unlike the Integer counter in
	 * TseStartTransactionOutput, so callers must parse it before comparing it as a number.
	 */
	public String getSignatureCounter() {
		return signatureCounter;
	}
	public void setSignatureCounter( String signatureCounter ) {
		this.signatureCounter = signatureCounter;
	}
	
	@Override
	public String toString() {
		return "TseGetLastTransactionResponseOutput [transactionNumber=" + transactionNumber + ", logTime=" + logTime
				+ ", signatureCounter=" + signatureCounter + "]";
	}


} // TseGetLastTransactionResponseOutput
