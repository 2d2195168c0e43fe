/*
 * Holds the three timeout values read by GetTimeOutInterval, one each for admin, timeAdmin and
 * export, as Strings stored unchanged. They match the fields that TseSetTimeOutIntervalInput
 * sends, so a value read here can be handed back when setting.
 */
package de.mibetix.tse;

public class TseGetTimeOutIntervalOutput {

	private String admin;
	private String timeAdmin;
	private String export;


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


	/**
	 * Prints the fields in the order admin, timeAdmin, export, e.g.
	 * TseGetTimeOutIntervalOutput=[admin=null,timeAdmin=null,export=null] when none is set.
	 */
	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();
		str.append( "TseGetTimeOutIntervalOutput=[" );
		str.append( "admin=" + admin );
		str.append( ",timeAdmin=" + timeAdmin );
		str.append( ",export=" + export );
		str.append( "]" );

		return str.toString();

	} // toString

} // TseGetTimeOutIntervalOutput
