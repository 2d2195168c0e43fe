/*
 * Sets up "AuthenticateUserForTimeAdmin" and names TseAuthenticateUserForTimeAdminResponse as the
 * class its reply is read into.
 */
package de.mibetix.tse;

public class TseAuthenticateUserForTimeAdminFunction extends TseFunction {

	public TseAuthenticateUserForTimeAdminFunction(TseAuthenticateUserForTimeAdminInput tseInput) {
		super("AuthenticateUserForTimeAdmin", tseInput, TseAuthenticateUserForTimeAdminResponse.class.getName());
	}
}
