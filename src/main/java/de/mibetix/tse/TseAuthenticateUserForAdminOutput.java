/*
 * Holds the remaining retry count returned by admin user authentication. The count is kept as a
 * String, so callers must parse it to compare numbers.
 */
package de.mibetix.tse;

public class TseAuthenticateUserForAdminOutput {

	private String remainingRetries;

	public String getRemainingRetries() {
		return remainingRetries;
	}

	public void setRemainingRetries(String remainingRetries) {
		this.remainingRetries = remainingRetries;
	}

	@Override
	public String toString() {
		return "TseAuthenticateUserForAdminOutput [remainingRetries=" + remainingRetries + "]";
	}

}
