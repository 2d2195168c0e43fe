/*
 * Holds what StartTransaction returns: the transaction number, log time, serial number, signature
 * counter and signature value. All fields are wrappers or Strings, so each stays null until its
 * setter runs, and the getters hand back exactly what was stored.
 */
package de.mibetix.tse;

public class TseStartTransactionOutput {

	/** Transaktionsnummer */
	private Long transactionNumber;
	/** Zeitstempel der Protokollierung in der TSE */
	private String logTime;
	/** Seriennummer der TSE */
	private String serialNo;
	/** Signaturzählerstand  */
	private Integer signatureCtr;
	/** Signaturwert  */
	private String signature;
	
	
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
	
	
	public String getSerialNo() {
		return serialNo;
	}
	public void setSerialNo( String serialNo ) {
		this.serialNo = serialNo;
	}
	
	
	/**
	 * The counter is an Integer here while the transaction number is a Long, so the counter can
	 * hold at most Integer.MAX_VALUE, which is 2147483647.
	 */
	public Integer getSignatureCtr() {
		return signatureCtr;
	}
	public void setSignatureCtr( Integer signatureCtr ) {
		this.signatureCtr = signatureCtr;
	}
	
	
	public String getSignature() {
		return signature;
	}
	public void setSignature( String signature ) {
		this.signature = signature;
	}



	/**
	 * Fields print in declaration order, with each null shown as null, e.g.
	 * TseStartTransactionOutput=[transactionNumber=5,logTime=null,serialNo=null,signatureCtr=null,signature=null].
	 */
	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();
		str.append( "TseStartTransactionOutput=[" );
		str.append( "transactionNumber=" + transactionNumber );
		str.append( ",logTime=" + logTime );
		str.append( ",serialNo=" + serialNo );
		str.append( ",signatureCtr=" + signatureCtr );
		str.append( ",signature=" + signature );
		str.append( "]" );

		return str.toString();

	} // toString

} // TseStartTransactionOutput
