/*
 * Reply type for GetLastTransactionResponse, adding one TseGetLastTransactionResponseOutput to the
 * TseResponse fields.
 */
package de.mibetix.tse;

public class TseGetLastTransactionResponseResponse extends TseResponse {
	
	private TseGetLastTransactionResponseOutput output;

	/**
	 * @return the output
	 */
	public TseGetLastTransactionResponseOutput getOutput() {
		return output;
	}

	/**
	 * @param output the output to set
	 */
	public void setOutput(TseGetLastTransactionResponseOutput output) {
		this.output = output;
	}

	@Override
	public String toString() {
		// Combines the inherited TseResponse text with the output's own toString; a missing output
		// prints as output=null.
		StringBuilder str = new StringBuilder();
		str.append( "TseGetChallengeResponse=[" );
		str.append( super.toString() + ", " );
		str.append( "output=" + output );
		str.append( "]" );

		return str.toString();
    } // toString

} // TseGetLastTransactionResponseResponse
