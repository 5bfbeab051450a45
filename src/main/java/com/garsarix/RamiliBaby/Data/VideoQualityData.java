/*
 * Four video quality choices built from the strings "0" to "3", in the same order as their array
 * index.
 */
package com.garsarix.RamiliBaby.Data;

import com.garsarix.RamiliBaby.Model.RamiliVideoQuality;

public class VideoQualityData {
	public static final RamiliVideoQuality[] QUALITIES = {
			new RamiliVideoQuality("0"),
			new RamiliVideoQuality("1"),
			new RamiliVideoQuality("2"),
			new RamiliVideoQuality("3")
	};
}
