/*
 * Sets up "FinalizeExport" and reads its reply as a plain TseResponse.
 */
package de.mibetix.tse;

public class TseFinalizeExportFunction extends TseFunction {

	public TseFinalizeExportFunction(TseFinalizeExportInput tseInput) {
		super("FinalizeExport", tseInput, TseResponse.class.getName());
	}
}
