/*
 * Sets up "ExportFilteredByTransactionNumber" and reads its reply as a plain TseResponse.
 */
package de.mibetix.tse;

public class TseExportFilteredByTransactionNumberFunction extends TseFunction {

	public TseExportFilteredByTransactionNumberFunction(TseExportFilteredByTransactionNumberInput tseInput) {
		super("ExportFilteredByTransactionNumber", tseInput, TseResponse.class.getName());
	}
}
