// Stand-in for the iFlytek speech SDK (no package registry serves it); see README.
package com.iflytek.speech;

/**
 * Stand-in for the iFlytek speech SDK, which no package registry serves: one recognised phrase.
 */
public class RecognizerResult {
	public String text;

	public RecognizerResult(String text) {
		this.text = text;
	}
}
