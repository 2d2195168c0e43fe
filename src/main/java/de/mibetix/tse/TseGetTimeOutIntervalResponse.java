/*
 * Reply type for GetTimeOutInterval, holding one TseGetTimeOutIntervalOutput. Unlike its sibling
 * replies, it defines no toString of its own.
 */
package de.mibetix.tse;

public class TseGetTimeOutIntervalResponse extends TseResponse {
	
	private TseGetTimeOutIntervalOutput output;

	public TseGetTimeOutIntervalOutput getOutput() {
		return output;
	}

	public void setOutput(TseGetTimeOutIntervalOutput output) {
		this.output = output;
	}

} // TseGetTimeOutIntervalResponse
