/*
 * Cloud failure carrying a numeric code, 500 when none is given. getMessage builds its text from
 * that code.
 */
package com.lanlaro.lite.sync;

public class CloudException extends Exception{
	
	private int errorCode;
	
	public CloudException() {
		this(500, "KO: Error Unknown");
	}
	
	public CloudException(int code) {
		this(code,"");
	}
	
	public CloudException(int code, String message) {
		super(message);
		this.errorCode = code;
	}
	
	public CloudException(String message) {
		this(500, message);
	}
	
	public int getErrorCode() {
		return this.errorCode;
	}
	
	@Override
	public String getMessage() {
		String result = "Cloud Error";
		// Code 100 gives just "Cloud Error", and 200 and 400 give fixed texts. Any other code,
		// such as 500, appends the stored message after "Cloud Error :: ".
		switch(this.errorCode) {
			case 100 : break;
			case 200 : result += " :: Password does not match"; break;
			case 400 : result = "Cloud Erro :: Error in Authentication"; break;
			default: result = "Cloud Error :: " + super.getMessage(); break;
		}
		return result;
	}
	
}
