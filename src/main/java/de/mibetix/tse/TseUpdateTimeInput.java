package de.mibetix.tse;

/**
 * Setzt die Uhrzeit der TSE (UTC, Format yyyy-MM-ddTHH:mm:ssZ).
 */
public class TseUpdateTimeInput extends TseInput {

	private String userId;
	private String newDateTime;
	private boolean useTimeSync;

	public TseUpdateTimeInput(String userId, String newDateTime, boolean useTimeSync) {
		super();
		this.userId = userId;
		this.newDateTime = newDateTime;
		this.useTimeSync = useTimeSync;
	}

}
