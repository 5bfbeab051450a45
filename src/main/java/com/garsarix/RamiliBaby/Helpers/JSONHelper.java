/*
 * Converts credentials to and from org.json objects. One login becomes {"username", "password"},
 * and a list of per-device admin logins becomes an array of {"dev_no", "credentials"} objects that
 * nest the same login form. SPHelper stores the text of these objects, so the key names here must
 * match between the writers and the readers.
 */
package com.garsarix.RamiliBaby.Helpers;

import com.garsarix.RamiliBaby.Model.RamiliAdminCredentials;
import com.garsarix.RamiliBaby.Model.RamiliCredentials;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONHelper
{
    /**
     * Создание JSON из RamiliCredentials
     * @param credentials логин и пароль
     */
    public static JSONObject getCredentials(RamiliCredentials credentials) throws JSONException
    {
        JSONObject result = new JSONObject();

        // A null username or password removes the key instead of storing it, and the reader below
        // turns the missing key back into null.
        result.put("username", credentials.getUsername());
        result.put("password", credentials.getPassword());

        return result;
    }

    /**
     * Создание RamiliCredentials из JSON
     * @param credentials логин и пароль
     */
    public static RamiliCredentials getCredentials(JSONObject credentials) throws JSONException
    {
        String username = null;
        String password = null;

        // Missing keys leave the field null instead of throwing.
        if (credentials.has("username"))
            username = credentials.getString("username");

        if (credentials.has("password"))
            password = credentials.getString("password");

        return new RamiliCredentials(username, password);
    }

    /**
     * Создание JSONArray из массива RamiliAdminCredentials
     * @param credentials логин и пароль
     */
    public static JSONArray getAdminCredentials(ArrayList<RamiliAdminCredentials> credentials) throws JSONException
    {
        JSONArray result = new JSONArray();

        for (RamiliAdminCredentials item : credentials)
        {
            JSONObject itemJson = new JSONObject();

            itemJson.put("dev_no", item.getDevNo());
            itemJson.put("credentials", getCredentials(item.getCredentials()));

            result.put(itemJson);
        }

        return result;
    }

    /**
     * Создание массива RamiliAdminCredentials из JSONArray
     * @param credentials логин и пароль
     */
    public static ArrayList<RamiliAdminCredentials> getAdminCredentials(JSONArray credentials) throws JSONException
    {
        ArrayList<RamiliAdminCredentials> result = new ArrayList<>();

        for (int i = 0; i < credentials.length(); i++)
        {
            // Unlike the single login reader, this requires dev_no and credentials in every
            // element; one bad element throws, and the whole list is lost.
            JSONObject itemJson = credentials.getJSONObject(i);

            String devNo = itemJson.getString("dev_no");
            RamiliCredentials cr = getCredentials(itemJson.getJSONObject("credentials"));

            result.add(new RamiliAdminCredentials(devNo, cr));
        }
        return result;
    }
}
