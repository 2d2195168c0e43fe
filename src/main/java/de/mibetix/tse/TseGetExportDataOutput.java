/*
 * Carries the two text fields returned by GetExportData. Both stay null until they are set, and
 * the setters store the Strings unchanged.
 */
package de.mibetix.tse;

public class TseGetExportDataOutput {

	private String exportData;
	private String exportStatus;

	public String getExportData() {
		return exportData;
	}

	public void setExportData(String exportData) {
		this.exportData = exportData;
	}

	public String getExportStatus() {
		return exportStatus;
	}

	public void setExportStatus(String exportStatus) {
		this.exportStatus = exportStatus;
	}


	/**
	 * Fields print in a fixed order, and a null field prints as the word null, e.g.
	 * TseGetExportDataOutput=[exportData=null,exportStatus=null].
	 */
	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();
		str.append( "TseGetExportDataOutput=[" );
		str.append( "exportData=" + exportData );
		str.append( ",exportStatus=" + exportStatus );
		str.append( "]" );

		return str.toString();

	} // toString

} // TseGetExportDataOutput
