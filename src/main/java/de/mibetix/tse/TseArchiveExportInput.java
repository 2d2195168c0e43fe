/*
 * Input for ArchiveExport that adds no fields to TseInput.
 */
package de.mibetix.tse;

public class TseArchiveExportInput extends TseInput {
	public TseArchiveExportInput() {
		super();
	}
}
