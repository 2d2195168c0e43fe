/*
 * Extends TseResponse with the finish-transaction output. toString joins the base class's text and
 * the output's toString, and prints "null" when no output was set.
 */
package de.mibetix.tse;

public class TseFinishTransactionResponse extends TseResponse {
	private TseFinishTransactionOutput output;

	public TseFinishTransactionOutput getOutput() {
		return output;
	}

	public void setOutput(TseFinishTransactionOutput output) {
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
