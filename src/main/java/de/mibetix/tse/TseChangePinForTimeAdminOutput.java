/*
 * Holds the remaining retry count returned when the time-admin PIN is changed. The count is kept
 * as a String rather than a number, and toString prints it inside a bracketed label.
 */
package de.mibetix.tse;

public class TseChangePinForTimeAdminOutput {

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
		sb.append("TseChangePinForTimeAdminOutput=[");
		sb.append("remainingRetries=" + remainingRetries);
		sb.append("]");
		return sb.toString();
	}

}
