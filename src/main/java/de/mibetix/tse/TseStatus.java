/*
 * Mutable holder that callers fill field by field through setters. The configuration part (type,
 * client id, mount point, configured flag) has setters only. The connection and device part also
 * has getters. The tests expect signatureAlgorithm, serialNumber, publicKey,
 * certificateExpirationDate and remainingSignatures in the status output once the device has
 * answered. Nothing is validated or copied on the way in.
 */
package de.mibetix.tse;

import java.util.Date;

/**
 * State of the configured TSE, printed as the JSON of /tse/status. The device values stay null
 * until the TSE has answered.
 */
public class TseStatus {
	private String type;
	private String clientId;
	private String mountPoint;
	/**
	 * Primitive, so it reads false until set, whereas the object fields read null.
	 */
	private boolean configured;
	private boolean connected;
	private String signatureAlgorithm;
	private String version;
	private String timeFormat;
	/**
	 * The getter returns, and the setter keeps, the very Date instance passed around, so a caller
	 * changing it changes this status.
	 */
	private Date certificateExpirationDate;
	/**
	 * Boxed, so null (no value set yet) stays distinct from 0 signatures left.
	 */
	private Long remainingSignatures;
	private String serialNumber;
	private String publicKey;
	private String certificate;

	public void setType(String type) {
		this.type = type;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public void setMountPoint(String mountPoint) {
		this.mountPoint = mountPoint;
	}

	public void setConfigured(boolean configured) {
		this.configured = configured;
	}

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	public String getSignatureAlgorithm() {
		return signatureAlgorithm;
	}

	public void setSignatureAlgorithm(String signatureAlgorithm) {
		this.signatureAlgorithm = signatureAlgorithm;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getTimeFormat() {
		return timeFormat;
	}

	public void setTimeFormat(String timeFormat) {
		this.timeFormat = timeFormat;
	}

	public Date getCertificateExpirationDate() {
		return certificateExpirationDate;
	}

	public void setCertificateExpirationDate(Date certificateExpirationDate) {
		this.certificateExpirationDate = certificateExpirationDate;
	}

	public Long getRemainingSignatures() {
		return remainingSignatures;
	}

	public void setRemainingSignatures(Long remainingSignatures) {
		this.remainingSignatures = remainingSignatures;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	public String getCertificate() {
		return certificate;
	}

	public void setCertificate(String certificate) {
		this.certificate = certificate;
	}

}
