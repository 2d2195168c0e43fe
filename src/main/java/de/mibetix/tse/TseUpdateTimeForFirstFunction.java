/*
 * Builds the UpdateTimeForFirst call from its input; the reply is a plain TseResponse.
 */
package de.mibetix.tse;

public class TseUpdateTimeForFirstFunction extends TseFunction {

	public TseUpdateTimeForFirstFunction( TseUpdateTimeForFirstInput tseInput ) {

		super("UpdateTimeForFirst",
				tseInput,
				TseResponse.class.getName());
	
	} //Konstruktor

}
