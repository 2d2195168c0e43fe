/*
 * Sets up "AuthenticateUserForAdmin" and names TseAuthenticateUserForAdminResponse as the class
 * its reply is read into.
 */
package de.mibetix.tse;

public class TseAuthenticateUserForAdminFunction extends TseFunction {

	public TseAuthenticateUserForAdminFunction(TseAuthenticateUserForAdminInput tseInput) {
		super("AuthenticateUserForAdmin", tseInput, TseAuthenticateUserForAdminResponse.class.getName());
	}
}
