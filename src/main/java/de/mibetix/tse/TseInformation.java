package de.mibetix.tse;

/**
 * Status snapshot held by TseGetStorageInfoOutput. Every field starts null and is filled only
 * through its setter.
 */
public class TseInformation {
	
	public TseInformation() {
		super();
	}

	/** 
	 * Gibt an, ob der TSE einen Selbsttest besteht  
	 *  (true = TSE besteht den Selbsttest, false = TSE besteht den Selbsttest nicht). 
	 */
	private String hasPassedSelfTest;
	/** 
	 * Gibt an, ob die interne Uhr des TSE gültig ist 
	 * (true = Uhrzeit ist gültig, false = Uhrzeit ist ungültig). 
	 */
	private String hasValidTime;
	/**
	 * Ablaufdatum des Zertifikats des TSE (UTC Zeit, Format: z.B.: 
	 * "2015-09-29T14:01:24Z" [Bspl. CHARISMATHICS]).
	 */
	private String certificateExpirationDate;
	/** 
	 * Anzahl der noch verfugbaren Transaktionen des TSE  (Format: z.B.: 81234). 
	 */
	private Long remainingSignatures;
	/** 
	 * Maximale Anzahl abschließbarer Transaktionen.
	 * (Format: z.B.:100000). 
	 */
	private Long tseCapacity;
	/** 
	 * Dauer in Sekunden, nach welcher der nächste Selbsttest durchgeführt 
	 * wird (Format: z.B.: 87234 Sekunden). 
	 */
	private Long timeUntilNextSelfTest;
	/** 
	 * Seriennummer des Zertifikats des TSE 
	 * (Format: hexadezimale Zeichenfolge
	 *  mit ':' als Trenner z.B.: "00:DE:D4:<...>:C5:4B:E0" [Bspl. CHARISMATHICS]) 
	 */
	private String serialNumber;
	/** Signaturalgorithmus des Signierschlüssels */
	private String signatureAlgorithm;
	/**
	 * Öffentlichen Schlüssel (base64 encoded) 
	 */
	private String tsePublicKey;
	/** 
	 * Gibt an, welche Initialisierungsschritte bereits durchgeführt wurden 
	 * (Bitmask)
	 */
	private String tseInitializationState;
	/** 
	 * Zertifikat der Logging Transaktionen in base64 Encoding
	 */
	private String logMessageCertificate;
	
	
	/**
	 * @return the hasPassedSelfTest
	 */
	public String getHasPassedSelfTest() {
		// The flag is a String, not a boolean. Compare the text, for example "true".equals(value);
		// null means it was not set.
		return this.hasPassedSelfTest;
	}
	/**
	 * @param hasPassedSelfTest the hasPassedSelfTest to set
	 */
	public void setHasPassedSelfTest( String hasPassedSelfTest ) {
		this.hasPassedSelfTest = hasPassedSelfTest;
	}
	/**
	 * @return the hasValidTime
	 */
	public String getHasValidTime() {
		// Same text-encoded flag as hasPassedSelfTest, so the same comparison rule applies.
		return this.hasValidTime;
	}
	/**
	 * @param hasValidTime the hasValidTime to set
	 */
	public void setHasValidTime( String hasValidTime ) {
		this.hasValidTime = hasValidTime;
	}
	/**
	 * @return the certificateExpirationDate
	 */
	public String getCertificateExpirationDate() {
		// Returned as text; parse it before comparing it with a date.
		return this.certificateExpirationDate;
	}
	/**
	 * @param certificateExpirationDate the certificateExpirationDate to set
	 */
	public void setCertificateExpirationDate( String certificateExpirationDate ) {
		this.certificateExpirationDate = certificateExpirationDate;
	}
	/**
	 * @return the remainingSignatures
	 */
	public Long getRemainingSignatures() {
		// Boxed Long that is null until set. Unboxing it into a long while null throws
		// NullPointerException.
		return this.remainingSignatures;
	}
	/**
	 * @param remainingSignatures the remainingSignatures to set
	 */
	public void setRemainingSignatures( Long remainingSignatures ) {
		this.remainingSignatures = remainingSignatures;
	}
	/**
	 * @return the tseCapacity
	 */
	public Long getTseCapacity() {
		// With the example values above, a capacity of 100000 and 81234 remaining would mean 18766
		// used.
		return this.tseCapacity;
	}
	/**
	 * @param tseCapacity the tseCapacity to set
	 */
	public void setTseCapacity( Long tseCapacity ) {
		this.tseCapacity = tseCapacity;
	}
	/**
	 * @return the timeUntilNextSelfTest
	 */
	public Long getTimeUntilNextSelfTest() {
		// Value is in seconds. The example of 87234 s is about 24.2 hours.
		return this.timeUntilNextSelfTest;
	}
	/**
	 * @param timeUntilNextSelfTest the timeUntilNextSelfTest to set
	 */
	public void setTimeUntilNextSelfTest( Long timeUntilNextSelfTest ) {
		this.timeUntilNextSelfTest = timeUntilNextSelfTest;
	}
	/**
	 * @return the serialNumber
	 */
	public String getSerialNumber() {
		// Colon-separated hex text. Keep it as a String, because leading pairs such as 00 would be
		// lost in a number.
		return this.serialNumber;
	}
	/**
	 * @param serialNumber the serialNumber to set
	 */
	public void setSerialNumber( String serialNumber ) {
		this.serialNumber = serialNumber;
	}
	
	
	/** Signaturalgorithmus des Signierschlüssels */
	public String getSignatureAlgorithm() {
		return signatureAlgorithm;
	}
	/** Signaturalgorithmus des Signierschlüssels */
	public void setSignatureAlgorithm( String signatureAlgorithm ) {
		this.signatureAlgorithm = signatureAlgorithm;
	}
	
	
	/** 
	 * Gibt an, welche Initialisierungsschritte bereits durchgeführt wurden 
	 * (Bitmask)
	 */
	public String getTseInitializationState() {
		// The bitmask is held as a String and must be converted before any bits are tested.
		return tseInitializationState;
	}
	/** 
	 * Gibt an, welche Initialisierungsschritte bereits durchgeführt wurden 
	 * (Bitmask)
	 */
	public void setTseInitializationState( String tseInitializationState ) {
		this.tseInitializationState = tseInitializationState;
	}
	
	
	/** 
	 * Öffentlichen Schlüssel (base64 encoded) 
	 */
	public String getTsePublicKey() {
		return tsePublicKey;
	} // getTsePublicKey
	/** 
	 * Öffentlichen Schlüssel (base64 encoded) 
	 */
	public void setTsePublicKey( String tsePublicKey ) {
		this.tsePublicKey = tsePublicKey;
	} // setTsePublicKey
	
	
	/** 
	 * Zertifikat der Logging Transaktionen in base64 Encoding
	 */
	public String getLogMessageCertificate() {
		return this.logMessageCertificate;
	}
	/** 
	 * @param logMessageCertificate the logMessageCertificate to set
	 */
	public void setLogMessageCertificate( String logMessageCertificate ) {
		this.logMessageCertificate = logMessageCertificate;
	} // setLogMessageCertificate
	
	
	@Override
	public String toString() {
	    // Every field goes through %s, so null values print as null. The full public key and
	    // certificate text are included.
	    return String.format( "TseInformation [hasPassedSelfTest=%s, hasValidTime=%s, "
	        + "certificateExpirationDate=%s, remainingSignatures=%s, tseCapacity=%s"
	        + ", timeUntilNextSelfTest=%s" + ", serialNumber=%s"
	        + ", signatureAlgorithm=%s" + ", tsePublicKey=%s, tseInitializationState=%s"
	        + ", logMessageCertificate=%s]",
	        hasPassedSelfTest, hasValidTime, certificateExpirationDate,
	        remainingSignatures, tseCapacity,
	        timeUntilNextSelfTest, serialNumber,
	        signatureAlgorithm, tsePublicKey, tseInitializationState,
	        logMessageCertificate );
	} // toString

} // TseInformation
