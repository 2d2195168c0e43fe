package de.mibetix.tse;

public class TseLogOutForTimeAdminFunction extends TseFunction {

	/**
	 * Benutzer für die Zeit-Administration der TSE abmelden.
	 */
	public TseLogOutForTimeAdminFunction( TseLogOutForTimeAdminInput tseInput ) {

		// Requires TseLogOutForTimeAdminInput; the reply is the plain TseResponse.
		super("LogOutForTimeAdmin",
				tseInput,
				TseResponse.class.getName());

	} //Konstruktor

} // TseLogOutForTimeAdminFunction
