package de.mibetix.tse;

public class TseLogOutForAdminFunction extends TseFunction {

	/**
	 * Benutzer für die Administration der TSE abmelden.
	 */
	public TseLogOutForAdminFunction( TseInput tseInput ) {

		// Accepts any TseInput, not only TseLogOutForAdminInput.
		super("LogOutForAdmin",
				tseInput,
				TseResponse.class.getName());

	} //Konstruktor

} // TseLogOutForAdminFunction
