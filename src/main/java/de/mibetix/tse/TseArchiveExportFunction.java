/*
 * Binds the name "ArchiveExport" to its input and to TseArchiveExportResponse as the reply class.
 */
package de.mibetix.tse;

public class TseArchiveExportFunction extends TseFunction {

	public TseArchiveExportFunction(TseArchiveExportInput tseInput) {
		super("ArchiveExport", tseInput, TseArchiveExportResponse.class.getName());
	}
}
