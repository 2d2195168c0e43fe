/*
 * Input for FinalizeExport carrying a boxed deleteData flag, which can be null as well as true or
 * false.
 */
package de.mibetix.tse;

public class TseFinalizeExportInput extends TseInput {

	private Boolean deleteData;

	public TseFinalizeExportInput(Boolean deleteData) {
		this.deleteData = deleteData;
	}

	public Boolean getDeleteData() {
		return deleteData;
	}

	public void setDeleteData(Boolean deleteData) {
		this.deleteData = deleteData;
	}

}
