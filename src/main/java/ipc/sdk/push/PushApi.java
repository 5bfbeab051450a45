/*
 * Exposes push to callers. Its constants re-export JPush broadcast action names and intent extra
 * keys, and each method forwards to one Push instance. PushRegTags returns Push.relateApp's
 * result, which is 0 on success.
 */
package ipc.sdk.push;

import android.content.Context;

import cn.jpush.android.api.JPushInterface;

import java.util.Map;
import java.util.Set;

public class PushApi {
	
	/**
	 * 当收到通知时发送的broadcast intent对应的action
	 */
	public final static String PUSH_NOTIFICATION_RECEIVED =
			JPushInterface.ACTION_NOTIFICATION_RECEIVED;

	/**
	 * 当通知被打开时发送的broadcast intent对应的action
	 */
	public final static String PUSH_NOTIFICATION_OPENED = 
			JPushInterface.ACTION_NOTIFICATION_OPENED;

	/**
	 *  Key是“通知ID”，与 ACTION_NOTIFICATION_RECEIVED下的含义一样
	 */
	public final static String PUSH_NOTIFICATION_ID = 
			JPushInterface.EXTRA_NOTIFICATION_ID;

	/**
	 * Key是“通知标题”，与 ACTION_NOTIFICATION_RECEIVED下的含义一样
	 */
	public final static String PUSH_NOTIFICATION_TITLE =
			JPushInterface.EXTRA_NOTIFICATION_TITLE;

	/**
	 * Key是“消息正文”，与 ACTION_NOTIFICATION_RECEIVED下的含义一样
	 */
	public final static String PUSH_NOTIFICATION_CONTENT =
			JPushInterface.EXTRA_ALERT;

	/**
	 * Key是“附加字段”，与 ACTION_NOTIFICATION_RECEIVED下的含义一样
	 */
	public final static String PUSH_NOTIFICATION_EXTRA =
			JPushInterface.EXTRA_EXTRA;
	
	/**
	 * Each PushApi object has its own Push, but the key fields Push reads are static, so all
	 * instances share them.
	 */
	Push push = new Push();

	
	/**
	 * 初始化Push
	 * @param context
	 */
	public void PushInit(final Context context) {
		
		push.init(context);
	}

	/**
	 * 唤醒Push
	 * @param context
	 */
	public void PushResume(final Context context) {
		
		push.resume(context);
	}

	/**
	 * 关闭Push
	 * @param context
	 */
	public void PushStop(final Context context) {

		push.stop(context);
	}

	/**
	 * 注册设备
	 * @param macNamePairs 注册的设备列表
	 * @return 0则为注册成功，非零查Push错误码
	 */
	public int PushRegTags(final Context context, final Map<String, String> macNamePairs) {

		// Performs a blocking HTTP POST with 10-second connect and read timeouts, so call it off
		// the Android main thread.
		return push.relateApp(context, macNamePairs);
	}
	
	public void PushSetTags(Context context, Set<String> macSet,
			PushSetTagsCallback callback) {
		
		push.setTags(context, macSet, callback);
	}
}
