/*
 * Groups the string constants used as configuration keys and their allowed values; the text of
 * each Key constant equals its own name, and SettingsHelper puts CONFIG_VIDEO_MFLIP into its
 * change map.
 */
package com.garsarix.RamiliBaby.Data;

public class ConfigurationDictionary {
	public class Key {
		public static final String
				CONFIG_WIFI_SECURITY_OPTION = "CONFIG_WIFI_SECURITY_OPTION",
				CONFIG_WIFI_WEPAUTH = "CONFIG_WIFI_WEPAUTH",
				CONFIG_WIFI_SECURITY_PASSWORD = "CONFIG_WIFI_SECURITY_PASSWORD",
				CONFIG_WIFI_DNS_STATIC = "CONFIG_WIFI_DNS_STATIC",
				CONFIG_VIDEO_MFLIP = "CONFIG_VIDEO_MFLIP",
				CONFIG_ALARM_ENABLE = "CONFIG_ALARM_ENABLE",
				CONFIG_ALARM_BYMOTION = "CONFIG_ALARM_BYMOTION",
				CONFIG_AUDIO_ENABLE = "CONFIG_AUDIO_ENABLE",
				CONFIG_MOTION_NOTIFY = "CONFIG_MOTION_NOTIFY",
				CONFIG_WIFI_SSID = "CONFIG_WIFI_SSID",
				CONFIG_MOTION_SENSITIVITY = "CONFIG_MOTION_SENSITIVITY";
	}


	/**
	 * Literal values to pair with the keys above; they are case sensitive, for example WPA is
	 * "WPA-PSK" and YES is a lowercase "yes".
	 */
	public class Value {
		public static final String

				OPEN_SYSTEM = "OpenSystem",
				SHARED_KEY = "SharedKey",
				NONE = "NONE",
				WEP = "WEP",
				WPA = "WPA-PSK",
				YES = "yes",
				NO = "no";
	}
}
