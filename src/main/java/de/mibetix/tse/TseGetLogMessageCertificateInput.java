package de.mibetix.tse;

public class TseGetLogMessageCertificateInput extends TseInput {

	/** Zertifikat der Logging Transaktionen in base64 Encoding */
	private String logMsgCertificate;

	/**
	 * The certificate string is stored as given; the base64 form is not checked here.
	 */
	public TseGetLogMessageCertificateInput( String logMsgCertificate ) {
		super();
		this.logMsgCertificate = logMsgCertificate;
	}

	/**
	 * @return the logMsgCertificate
	 */
	public String getLogMsgCertificate() {
		return this.logMsgCertificate;
	}

	/**
	 * @param logMsgCertificate the logMsgCertificate to set
	 */
	public void setLogMsgCertificate( String logMsgCertificate ) {
		this.logMsgCertificate = logMsgCertificate;
	}

	

} // TseGetLogMessageCertificateInput
