package com.garsarix.RamiliBaby.Helpers;

import android.content.Context;
import android.os.Environment;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garsarix.RamiliBaby.R;

import ipc.sdk.connection.CamConnection;

import java.io.File;

public class Helper
{
    private static final String SCREEN_DIR = "screenshots";

    /**
     * Получить файл для фотки камеры
     * @param context the context
     * @param devNo номер камеры
     * @return файл
     */
    public static File getDeviceScreenFile(Context context, String devNo)
    {
        // One file per camera in the app's private storage, so each save replaces that camera's
        // previous screenshot. mkdirs returns false when the directory already exists, and the
        // result is ignored.
        File screensRoot = new File(context.getFilesDir(), SCREEN_DIR);
        screensRoot.mkdirs();
        return new File(screensRoot, devNo + ".jpeg");
    }

    /**
     * Получить директорию для видео и фото
     * @param context the context
     * @return путь
     */
    public static File getGalleryDirectory(Context context){
        // The folder under public Pictures is named from the app_name string, so changing that
        // string changes where new files go.
        String pathName = context.getResources().getString(R.string.app_name);

        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), pathName);

        file.mkdirs();

        return file;
    }

    /**
     * Надёжный способ получить текстовое значение вью
     * @param view вью
     * @return строку с текстом
     */
    public static String getText(View view)
    {
        String result = "";

        // EditText extends TextView, so it must be tested first or this branch never runs. Null or
        // any other view type gives "".
        if (view instanceof EditText)
        {
            EditText editText = (EditText) view;
            Editable editable = editText.getText();

            if (editable != null)
                result = editable.toString();
        }
        else if (view instanceof TextView)
        {
            TextView textView = (TextView) view;
            CharSequence charSequence = textView.getText();

            if (charSequence != null)
                result = charSequence.toString();
        }

        return result;
    }

    /**
     * Проверка на наличие камеры по ИД
     * @param connection интерфейс к камере
     * @param devNo номер камеры
     * @return есть/нет
     */

    public static boolean deviceExist(CamConnection connection, String devNo)
    {
        boolean result = false;

        // A null devNo returns false without querying the connection. Matching is exact and
        // case-sensitive.
        if (devNo != null)
        {
            String[] deviceNumbers = connection.getDeviceNumbers();

            for (String number : deviceNumbers)
            {
                if (number.equals(devNo))
                    return true;
            }
        }

        return result;
    }
}
