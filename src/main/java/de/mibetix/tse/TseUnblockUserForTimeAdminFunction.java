package de.mibetix.tse;

/**
 * Entsperrt den Benutzer für die Zeit-Administration der TSE.
 */
public class TseUnblockUserForTimeAdminFunction extends TseFunction {

	public TseUnblockUserForTimeAdminFunction( TseUnblockUserForTimeAdminInput tseInput ) {

		// Requires TseUnblockUserForTimeAdminInput; the reply is the plain TseResponse.
		super("UnblockUserForTimeAdmin",
				tseInput,
				TseResponse.class.getName());

	} //Konstruktor

} // TseUnblockUserForTimeAdminFunction
