// Stand-in for the Mob SMS verification SDK's cn.smssdk.EventHandler (receives SMSSDK's events).
package cn.smssdk;

public class EventHandler {
	public void afterEvent(int event, int result, Object data) {
	}
}
