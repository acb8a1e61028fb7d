// Stand-in for the iFlytek speech SDK (no package registry serves it); see README.
package com.iflytek.speech;

/**
 * Stand-in for the iFlytek speech SDK: the error a recognition ended with. The typed stand-in
 * dialog never fails, so it hands null where the SDK would hand one of these.
 */
public class SpeechError {
}
