package de.mibetix.tse;

public class TseGetChallengeOutput {

	/** Challenge, die mit SHA-256 und dem Schlüssel beantwortet wird */
	private String challenge;

	public String getChallenge() {
		return challenge;
	}

	@Override
	public String toString() {
		return "TseGetChallengeOutput [challenge=" + challenge + "]";
	}

}
