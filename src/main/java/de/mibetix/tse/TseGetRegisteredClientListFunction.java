/*
 * Builds the GetRegisteredClientList call with an empty TseInput and names
 * TseGetRegisteredClientListResponse for the reply.
 */
package de.mibetix.tse;

public class TseGetRegisteredClientListFunction extends TseFunction {

	public TseGetRegisteredClientListFunction() {

		super("GetRegisteredClientList",
				new TseInput(),
				TseGetRegisteredClientListResponse.class.getName());

	} //Konstruktor

} // TseGetRegisteredClientListFunction
