/*
 * Builds the GetExportData call, which takes no parameters, so a bare TseInput is passed.
 */
package de.mibetix.tse;

public class TseGetExportDataFunction extends TseFunction {

	public TseGetExportDataFunction() {

		super("GetExportData",
				new TseInput(),
				TseGetExportDataResponse.class.getName());

	} //Konstruktor

} // TseGetExportDataFunction
