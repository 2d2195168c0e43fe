/*
 * Extends TseResponse with the admin authentication output. toString puts the base class's text
 * first, then output, which prints "null" when unset.
 */
package de.mibetix.tse;

public class TseAuthenticateUserForAdminResponse extends TseResponse {
	private TseAuthenticateUserForAdminOutput output;

	public TseAuthenticateUserForAdminOutput getOutput() {
		return output;
	}

	public void setOutput(TseAuthenticateUserForAdminOutput output) {
		this.output = output;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("TseGetChallengeResponse=[");
		sb.append(super.toString() + ", ");
		sb.append("output=" + output);
		sb.append("]");
		return sb.toString();
	}
}
