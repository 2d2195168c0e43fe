/*
 * Carries the three timeout values for SetTimeOutInterval, one each for admin, timeAdmin and
 * export.
 */
package de.mibetix.tse;

public class TseSetTimeOutIntervalInput extends TseInput {

	private String admin;
	private String timeAdmin;
	private String export;


	/**
	 * All three values must be given at construction. None of them is checked, so null or any
	 * other String is passed on as is, and the setters can change them later.
	 */
	public TseSetTimeOutIntervalInput(String admin, String timeAdmin, String export) {
		super();
		this.admin = admin;
		this.timeAdmin = timeAdmin;
		this.export = export;
	}

	public String getAdmin() {
		return admin;
	}

	public void setAdmin(String admin) {
		this.admin = admin;
	}

	public String getTimeAdmin() {
		return timeAdmin;
	}

	public void setTimeAdmin(String timeAdmin) {
		this.timeAdmin = timeAdmin;
	}

	public String getExport() {
		return export;
	}

	public void setExport(String export) {
		this.export = export;
	}

} // TseSetTimeOutIntervalInput
