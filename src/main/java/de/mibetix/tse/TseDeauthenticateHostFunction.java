/*
 * Sets up "DeauthenticateHost", whose reply is read as a plain TseResponse.
 */
package de.mibetix.tse;

public class TseDeauthenticateHostFunction extends TseFunction {

	public TseDeauthenticateHostFunction(TseDeauthenticateHostInput tseInput) {
		super("DeauthenticateHost", tseInput, TseResponse.class.getName());
	}
}
