/*
 * Sets up "ChangePinForTimeAdmin" and names TseChangePinForTimeAdminResponse as its reply class.
 */
package de.mibetix.tse;

public class TseChangePinForTimeAdminFunction extends TseFunction {

	public TseChangePinForTimeAdminFunction(TseChangePinForTimeAdminInput tseInput) {
		super("ChangePinForTimeAdmin", tseInput, TseChangePinForTimeAdminResponse.class.getName());
	}
}
