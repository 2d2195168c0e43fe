/*
 * Declares what a TSE connection implementation offers: connecting and closing, sending command
 * objects with or without waiting, and reading status, version, time format, certificate, key and
 * serial data. It also declares challenge, login, logout and host (de)authentication calls. Each
 * of these calls takes its own typed input and returns a TseResponse or subclass. Only connect,
 * testConnection and these calls declare IOException.
 */
package de.mibetix.tse;

import java.io.IOException;
import java.util.Date;

public interface ITse {

	public void connect() throws IOException;

	public void close();

	public void sendCommand(Object cmd);

	public void sendCommandWait(Object cmd);

	public boolean isConnected();

	public boolean isInitialized();

	public String getSignatureAlgorithm();

	public String getVersion();

	public String getTimeFormat();

	public Date getCertificateExpirationDate();

	/**
	 * Boxed Long, so an implementation may return null instead of a count.
	 */
	public Long getRemainingSignatures();

	public String getSerialNumber();

	public String getPublicKey();

	public String getCertificate();

	public void testConnection() throws IOException;

	public TseGetChallengeResponse getChallenge(TseGetChallengeInput tseInput) throws IOException;

	public TseResponse authenticateUserForAdmin(TseAuthenticateUserForAdminInput tseInput) throws IOException;

	public TseResponse authenticateUserForTimeAdmin(TseAuthenticateUserForTimeAdminInput tseInput)
			throws IOException;

	public TseResponse authenticateHost(TseAuthenticateHostInput tseInput) throws IOException;

	public TseResponse logOutUserForAdmin(TseLogOutForAdminInput tseInput) throws IOException;

	public TseResponse logOutUserForTimeAdmin(TseLogOutForTimeAdminInput tseInput) throws IOException;

	public TseResponse deauthenticateHost(TseDeauthenticateHostInput tseInput) throws IOException;
}
