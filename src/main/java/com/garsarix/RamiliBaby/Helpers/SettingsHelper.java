package com.garsarix.RamiliBaby.Helpers;

import com.garsarix.RamiliBaby.Data.ConfigurationDictionary;
import com.garsarix.RamiliBaby.Model.RamiliSettings;
import com.garsarix.RamiliBaby.Model.RamiliVideoQuality;

import java.util.HashMap;
import java.util.Map;

public class SettingsHelper
{
    /** Данные для изменения настроек камеры */
    public static Map<String, String> getSettingsChangeMap(RamiliSettings old, RamiliSettings _new)
    {
        // Only video flip is compared. The map is empty when either settings object is null or
        // nothing changed.
        Map<String, String> result = new HashMap<>();

        if (old != null && _new != null)
        {
            if (old.flipVideo() != _new.flipVideo())
                result.put(ConfigurationDictionary.Key.CONFIG_VIDEO_MFLIP,
                        _new.flipVideoSettingsValue());
        }

        return result;
    }

    /**
     * Значение для изменения качества видео
     * @param old текущие данные
     * @param _new новые данные
     * @return  либо номер качества, либо null, если нет изменения
     */
    public static String getQualityChangeValue(RamiliSettings old, RamiliSettings _new)
    {
        // null means there is nothing to send. The comparison uses RamiliVideoQuality.equals.
        String result = null;

        if (old != null && _new != null)
        {
            RamiliVideoQuality oldQuality = old.getVideoQuality();
            RamiliVideoQuality  newQuality = _new.getVideoQuality();

            if (oldQuality != null && newQuality != null && !oldQuality.equals(newQuality))
                result = newQuality.getQualityNumber();
        }

        return result;
    }
}
