package de.mibetix.tse;

/**
 * Entsperrt den Benutzer für die Administration der TSE.
 */
public class TseUnblockUserForAdminFunction extends TseFunction {

	public TseUnblockUserForAdminFunction( TseUnblockUserForAdminInput tseInput ) {

		// Requires TseUnblockUserForAdminInput; the reply is the plain TseResponse.
		super("UnblockUserForAdmin",
				tseInput,
				TseResponse.class.getName());

	} //Konstruktor

} // TseUnblockUserForAdminFunction
