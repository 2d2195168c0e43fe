/*
 * Sets up "CancelExport", taking a plain TseInput and replying with a TseResponse.
 */
package de.mibetix.tse;

public class TseCancelExportFunction extends TseFunction {

	public TseCancelExportFunction(TseInput tseInput) {
		super("CancelExport", tseInput, TseResponse.class.getName());
	}
}
