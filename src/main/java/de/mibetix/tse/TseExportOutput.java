/*
 * Holds two String results of an export, exportData and exportOutput. toString prints both, and an
 * unset field shows as "null".
 */
package de.mibetix.tse;

public class TseExportOutput {

	private String exportData;
	private String exportOutput;

	public String getExportData() {
		return exportData;
	}

	public void setExportData(String exportData) {
		this.exportData = exportData;
	}

	public String getExportOutput() {
		return exportOutput;
	}

	public void setExportOutput(String exportOutput) {
		this.exportOutput = exportOutput;
	}

	@Override
	public String toString() {
		return "TseExportOutput [exportData=" + exportData + ", exportOutput=" + exportOutput + "]";
	}

}
