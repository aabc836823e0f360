// Stand-in for MobSMS's EventHandler: receives SMSSDK's answers on a background thread.
package cn.smssdk;

public class EventHandler {
	public void afterEvent(int event, int result, Object data) {
	}
}
