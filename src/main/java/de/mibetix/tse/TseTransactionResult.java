/*
 * Plain value object that transaction code fills after signing and that callers read back once
 * TseTransaction has published it. Every field is set separately, so a partly filled result is
 * possible; the stick-based implementation sets all of them.
 */
package de.mibetix.tse;

import java.util.Date;

/**
 * Signed transaction: times, numbers, and signature, key and serial as URL-safe Base64.
 */
public class TseTransactionResult {
	private Date startTs;
	private Date endTs;
	private Long transactionNo;
	/**
	 * Has a setter but no getter, so only toString reads it. The stick-based implementation
	 * narrows a long counter into it with an int cast.
	 */
	private int signatureCount;
	private String signature;
	private String publicKey;
	private String signatureAlgorithm;
	private String timeFormat;
	private String serialNo;

	public Date getStartTs() {
		return startTs;
	}

	public void setStartTs(Date startTs) {
		this.startTs = startTs;
	}

	public Date getEndTs() {
		return endTs;
	}

	public void setEndTs(Date endTs) {
		this.endTs = endTs;
	}

	public Long getTransactionNo() {
		return transactionNo;
	}

	public void setTransactionNo(Long transactionNo) {
		this.transactionNo = transactionNo;
	}

	public void setSignatureCount(int signatureCount) {
		this.signatureCount = signatureCount;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	public String getSignatureAlgorithm() {
		return signatureAlgorithm;
	}

	public void setSignatureAlgorithm(String signatureAlgorithm) {
		this.signatureAlgorithm = signatureAlgorithm;
	}

	public String getTimeFormat() {
		return timeFormat;
	}

	public void setTimeFormat(String timeFormat) {
		this.timeFormat = timeFormat;
	}

	public String getSerialNo() {
		return serialNo;
	}

	public void setSerialNo(String serialNo) {
		this.serialNo = serialNo;
	}

	@Override
	public String toString() {
		// Lists only the times, numbers and signature; key, algorithm, time format and serial are
		// left out.
		return "TseTransactionResult [startTs=" + startTs + ", endTs=" + endTs + ", transactionNo=" + transactionNo
				+ ", signatureCount=" + signatureCount + ", signature=" + signature + "]";
	}

}
