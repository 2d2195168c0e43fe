/*
 * Reply type for GetChallenge. It holds the TseResponse fields plus one TseGetChallengeOutput,
 * which stays null until setOutput runs.
 */
package de.mibetix.tse;

public class TseGetChallengeResponse extends TseResponse {
	
	private TseGetChallengeOutput output;
	
	
	/**
	 * @return the output
	 */
	public TseGetChallengeOutput getOutput() {
		return output;
	}

	/**
	 * @param output the output to set
	 */
	public void setOutput(TseGetChallengeOutput output) {
		this.output = output;
	}

	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();
		str.append( "TseGetChallengeResponse=[" );
		// The superclass text comes first, so the result reads
		// TseGetChallengeResponse=[<TseResponse text>, output=...].
		str.append( super.toString() + ", " );
		str.append( "output=" + output );
		str.append( "]" );

		return str.toString();

    } // toString

} // TseGetChallengeResponse
