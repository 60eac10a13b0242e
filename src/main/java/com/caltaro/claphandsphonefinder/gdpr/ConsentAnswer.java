/*
 * Integer codes for a stored consent answer; toConsentName turns a code into a label for logs, and
 * any unlisted code gives the string "null".
 */
package com.caltaro.claphandsphonefinder.gdpr;

public class ConsentAnswer {

	public final static int UNKNOWN = -1;
	public final static int EXPLICITY_YES = 0;
	public final static int EXPLICITY_NO = 1;
	public final static int NONE_EU_USER = 2;

	public static String toConsentName(int answer) {
		switch(answer){
		case UNKNOWN:	return "UNKNOWN";
		case EXPLICITY_YES:	return "EXPLICITY_YES";
		case EXPLICITY_NO:	return "EXPLICITY_NO";
		case NONE_EU_USER:	return "NONE_EU_USER";
		default:		return "null";
		}  
	}
}
