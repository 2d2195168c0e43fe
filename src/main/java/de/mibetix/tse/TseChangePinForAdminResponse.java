/*
 * Extends TseResponse with the admin PIN change output. toString joins the base class's text and
 * the output's toString, and prints "null" when no output was set.
 */
package de.mibetix.tse;

public class TseChangePinForAdminResponse extends TseResponse {

	private TseChangePinForAdminOutput output;

	public TseChangePinForAdminOutput getOutput() {
		return output;
	}

	public void setOutput(TseChangePinForAdminOutput output) {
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
