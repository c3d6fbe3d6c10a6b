/*
 * Declares a check of a frob value and the exchange of a frob for a token string.
 */
package net.evvonor.cloud;

public interface IMindMeisterAPI {
	boolean	checkFrob	(String frob);
	String 	getToken	(String frob);
}
