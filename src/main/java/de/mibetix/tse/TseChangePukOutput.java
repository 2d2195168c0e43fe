/*
 * Holds the remaining retry count returned by a PUK change. The count is kept as a String, and
 * toString prints it inside a bracketed label.
 */
package de.mibetix.tse;

public class TseChangePukOutput {

	private String remainingRetries;

	public String getRemainingRetries() {
		return remainingRetries;
	}

	public void setRemainingRetries(String remainingRetries) {
		this.remainingRetries = remainingRetries;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("TseChangePukOutput=[");
		sb.append("remainingRetries=" + remainingRetries);
		sb.append("]");
		return sb.toString();
	}

}
