/*
 * Extends TseResponse with the PUK change output. toString joins the base class's text and the
 * output's toString, and prints "null" when no output was set.
 */
package de.mibetix.tse;

public class TseChangePukResponse extends TseResponse {

	private TseChangePukOutput output;

	public TseChangePukOutput getOutput() {
		return output;
	}

	public void setOutput(TseChangePukOutput output) {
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
