/*
 * Sets up "ChangePinForAdmin" and names TseChangePinForAdminResponse as its reply class.
 */
package de.mibetix.tse;

public class TseChangePinForAdminFunction extends TseFunction {

	public TseChangePinForAdminFunction(TseChangePinForAdminInput tseInput) {
		super("ChangePinForAdmin", tseInput, TseChangePinForAdminResponse.class.getName());
	}
}
