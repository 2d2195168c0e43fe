/*
 * Reply type for StartTransaction, holding one TseStartTransactionOutput.
 */
package de.mibetix.tse;

public class TseStartTransactionResponse extends TseResponse {
	
	private TseStartTransactionOutput output;

	public TseStartTransactionOutput getOutput() {
		return output;
	}

	public void setOutput(TseStartTransactionOutput output) {
		this.output = output;
	}

	/**
	 * Only the output is printed; fields held by TseResponse do not appear.
	 */
	@Override
	public String toString() {
		return "TseStartTransactionResponse [output=" + output + "]";
	} // toString

} // TseStartTransactionResponse
