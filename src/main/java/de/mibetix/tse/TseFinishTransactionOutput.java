/*
 * Holds what a finished transaction returns: a log time kept as a String, a signature counter and
 * a signature String. toString prints all three.
 */
package de.mibetix.tse;

public class TseFinishTransactionOutput {

	private String logTime;
	/**
	 * Boxed Integer, so it is null when the reply has no counter; its range is that of int, so a
	 * counter above 2147483647 cannot be held here.
	 */
	private Integer signatureCounter;
	private String signature;

	public String getLogTime() {
		return logTime;
	}

	public void setLogTime(String logTime) {
		this.logTime = logTime;
	}

	public Integer getSignatureCounter() {
		return signatureCounter;
	}

	public void setSignatureCounter(Integer signatureCounter) {
		this.signatureCounter = signatureCounter;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	@Override
	public String toString() {
		return "TseFinishTransactionOutput [logTime=" + logTime + ", signatureCounter=" + signatureCounter
				+ ", signature=" + signature + "]";
	}

}
