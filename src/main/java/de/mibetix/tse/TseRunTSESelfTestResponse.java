/*
 * Empty reply type named by the RunTSESelfTest call; it adds nothing to TseResponse.
 */
package de.mibetix.tse;

public class TseRunTSESelfTestResponse extends TseResponse {

	public TseRunTSESelfTestResponse() {
	}

} // TseRunTSESelfTestResponse
