/*
 * Sets up "ExportFilteredByPeriodOfTime" and reads its reply as a plain TseResponse.
 */
package de.mibetix.tse;

public class TseExportFilteredByPeriodOfTimeFunction extends TseFunction {

	public TseExportFilteredByPeriodOfTimeFunction(TseExportFilteredByPeriodOfTimeInput tseInput) {
		super("ExportFilteredByPeriodOfTime", tseInput, TseResponse.class.getName());
	}
}
