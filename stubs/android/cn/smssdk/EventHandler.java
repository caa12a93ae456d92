/*
 * Stand-in for the SMS-code service's client library (a sign-in service, not rebuilt).
 * See SMSSDK.
 */
package cn.smssdk;

/**
 * Receives the outcome of an SMSSDK request.
 */
public class EventHandler {

    /**
     * event is one of SMSSDK.EVENT_*, result SMSSDK.RESULT_COMPLETE or RESULT_ERROR; on error data
     * is a Throwable whose message is JSON {"status":…,"detail":…}.
     */
    public void afterEvent(int event, int result, Object data) {
    }
}
