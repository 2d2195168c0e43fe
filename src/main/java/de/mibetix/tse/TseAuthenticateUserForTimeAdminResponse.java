/*
 * Extends TseResponse with the time-admin authentication output. toString puts the base class's
 * text first, then output, which prints "null" when no output was set.
 */
package de.mibetix.tse;

public class TseAuthenticateUserForTimeAdminResponse extends TseResponse {
	private TseAuthenticateUserForTimeAdminOutput output;

	public TseAuthenticateUserForTimeAdminOutput getOutput() {
		return output;
	}

	public void setOutput(TseAuthenticateUserForTimeAdminOutput output) {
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
