/*
 * Builds the RegisterClient call; the reply is read into a plain TseResponse with no output
 * object.
 */
package de.mibetix.tse;

public class TseRegisterClientFunction extends TseFunction {

	public TseRegisterClientFunction( TseRegisterClientInput tseInput ) {

		super("RegisterClient",
				tseInput,
				TseResponse.class.getName());

	} //Konstruktor

} // TseRegisterClientFunction
