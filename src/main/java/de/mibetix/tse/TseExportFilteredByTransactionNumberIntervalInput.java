/*
 * Input for an export limited to one client id and a range of transaction numbers. The start and
 * end numbers are boxed Longs set by the constructor and replaceable through setters.
 */
package de.mibetix.tse;

public class TseExportFilteredByTransactionNumberIntervalInput extends TseInput {

	private String clientId;
	private Long startTransactionNumber;
	private Long endTransactionNumber;

	/**
	 * Stores the values as given. Nothing here checks that start is at most end or that the values
	 * are non-null, so for example start 10 and end 5 pass through unchanged.
	 */
	public TseExportFilteredByTransactionNumberIntervalInput(String clientId, Long startTransactionNumber,
			Long endTransactionNumber) {
		this.clientId = clientId;
		this.startTransactionNumber = startTransactionNumber;
		this.endTransactionNumber = endTransactionNumber;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public Long getStartTransactionNumber() {
		return startTransactionNumber;
	}

	public void setStartTransactionNumber(Long startTransactionNumber) {
		this.startTransactionNumber = startTransactionNumber;
	}

	public Long getEndTransactionNumber() {
		return endTransactionNumber;
	}

	public void setEndTransactionNumber(Long endTransactionNumber) {
		this.endTransactionNumber = endTransactionNumber;
	}

}
