/*
 * Sets up the "AuthenticateHost" call, whose reply is read as a plain TseResponse.
 */
package de.mibetix.tse;

public class TseAuthenticateHostFunction extends TseFunction {

	public TseAuthenticateHostFunction(TseAuthenticateHostInput tseInput) {
		super("AuthenticateHost", tseInput, TseResponse.class.getName());
	}
}
