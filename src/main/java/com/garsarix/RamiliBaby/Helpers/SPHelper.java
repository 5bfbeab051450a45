/*
 * Stores app settings in one private SharedPreferences file: the first-run tutorial flag, the
 * active camera number, the user login and a list of admin logins per camera. Logins are saved as
 * JSON text built by JSONHelper and parsed back by it on load. Each save commits synchronously.
 * Every loader hides parse failures, returning null for the user login and an empty list for the
 * admin logins.
 */
package com.garsarix.RamiliBaby.Helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.garsarix.RamiliBaby.Model.RamiliAdminCredentials;
import com.garsarix.RamiliBaby.Model.RamiliCredentials;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SPHelper
{
    /**
     * Name of the preferences file every method opens; changing it hides all values already saved.
     */
    private  static  final  String SHARED_PREFERENCES       = "RamiliBaby";
    private  static  final  String RAMILI_CREDENTIALS       = "ramili_credentials";
    private  static  final  String RAMILI_ADMIN_CREDENTIALS = "ramili_admin_credentials";
    private  static  final  String ACTIVE_DEVICE_NUMBER     = "active_device";
    private  static  final  String SHOW_TUTOR_FLAG          = "show_tutor_flag";

    /** Тизер при первом запуске */
    public static boolean loadShowTutorFlag(Context context)
    {
        SharedPreferences settings =
            context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        // Defaults to true, so the tutorial is shown until a false value is saved.
        return settings.getBoolean(SHOW_TUTOR_FLAG, true);
    }

    /** Тизер при первом запуске */
    public static void saveShowTutorFlag(Context context, boolean isShow)
    {
        SharedPreferences settings =
                context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean(SHOW_TUTOR_FLAG, isShow);
        // commit writes the change to storage before returning, unlike apply.
        editor.commit();
    }

    /** Номер активной камеры */
    public static String loadActiveDeviceNumber(Context context)
    {
        SharedPreferences settings =
            context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        // Null when no camera was ever saved as active.
        return settings.getString(ACTIVE_DEVICE_NUMBER, null);
    }

    /** Сохранить номер активной камеры */
    public static void saveActiveDeviceNumber(Context context, String devNo)
    {
        SharedPreferences settings =
                context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString(ACTIVE_DEVICE_NUMBER, devNo);
        editor.commit();
    }

    /** Сохранение логина и пароля в SharedPreferences */
    public static void saveCredentials(Context context, RamiliCredentials credentials)
    {
        SharedPreferences settings =
                context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        // Stays null if building the JSON fails; putString with null removes the entry, so the
        // stored login is cleared and not left stale.
        String cr = null;

        try
        {
            cr = JSONHelper.getCredentials(credentials).toString();
        }
        catch (Exception error){}

        editor.putString(RAMILI_CREDENTIALS, cr);
        editor.commit();
    }

    /** Загрузка логина и пароля из SharedPreferences */
    public static RamiliCredentials loadCredentials(Context context)
    {
        SharedPreferences settings =
            context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        RamiliCredentials result = null;

        try
        {
            // Any exception from reading or parsing is swallowed, so callers get null and must
            // check for it before use.
            result = JSONHelper.getCredentials(new JSONObject(settings.getString(RAMILI_CREDENTIALS, null)));
        }
        catch (Exception error){}

        return result;
    }


    /** Сохранение админских паролей в SharedPreferences */
    public static void saveAdminCredentials(Context context, ArrayList<RamiliAdminCredentials> credentials)
    {
        SharedPreferences settings =
                context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        String cr = null;

        try
        {
            cr = JSONHelper.getAdminCredentials(credentials).toString();
        }
        catch (Exception error){}

        // As with the single login, a failed conversion stores null and drops the saved list.
        editor.putString(RAMILI_ADMIN_CREDENTIALS, cr);
        editor.commit();
    }

    /** Загрузка админских паролей из SharedPreferences */
    public static ArrayList<RamiliAdminCredentials> loadAdminCredentials(Context context)
    {
        SharedPreferences settings =
                context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        ArrayList<RamiliAdminCredentials> result = null;

        try
        {
            result = JSONHelper.getAdminCredentials(new JSONArray(settings.getString(RAMILI_ADMIN_CREDENTIALS, null)));
        }
        catch (Exception error){}

        // Falls back to an empty list, so callers can iterate without a null check even when
        // nothing was stored or the text could not be parsed.
        if (result == null)
            result = new ArrayList<>();

        return result;
    }
}
