/*
 * Sets up "ExportFilteredByTransactionNumberInterval" and reads its reply as a plain TseResponse.
 */
package de.mibetix.tse;

public class TseExportFilteredByTransactionNumberIntervalFunction extends TseFunction {

	public TseExportFilteredByTransactionNumberIntervalFunction(
			TseExportFilteredByTransactionNumberIntervalInput tseInput) {
		super("ExportFilteredByTransactionNumberInterval", tseInput, TseResponse.class.getName());
	}
}
