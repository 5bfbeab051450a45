package com.garsarix.RamiliBaby.Helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.garsarix.RamiliBaby.R;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes screenshots and builds timestamped gallery file names.
 */
public class DataHelper
{

    /**
     * Сохранить изображение на устройство
     * @param bmp изображение
     * @param file - файл для записи
     */
    public static void saveBitmap(Bitmap bmp, File file) throws Exception
    {
        FileOutputStream out = new FileOutputStream(file);
        // JPEG at quality 100. Opening the stream truncates any existing file, so it is
        // overwritten.
        try
        {
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
        }
        finally
        {
            out.close();
        }
    }

    /**
     * Проверка на доступность внешнего хранилища
     * @return да/нет
     */
    private static boolean isExternalStorageWritable()
    {
        String state = Environment.getExternalStorageState();

        // Only MEDIA_MOUNTED counts; a read-only mount is treated as unavailable.
        return  Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Фото экрана, для путсых списках
     * @param context the context
     * @param devNo номер камеры, нужен для формирования имени файла
     * @param bmp изображение
     */
    public static void saveScreenInternal(Context context, Bitmap bmp, String devNo)
    {
        // Any error is discarded, so callers cannot tell whether the screenshot was written.
        try
        {
            File file = Helper.getDeviceScreenFile(context, devNo);
            saveBitmap(bmp, file);
        }
        catch (Exception error){}
    }

    /**
     * Фто экрана, сохранение во внешнее хранилище
     * @param context the context
     * @param bmp экран
     */
    public static String saveScreenExternal(Context context, Bitmap bmp)
    {
        // Returns a message to show instead of throwing. It defaults to success and is replaced
        // when storage is unavailable or any step fails.
        String resultMessage = context.getResources().getString(R.string.text_photo_saved);

        try
        {
            if (isExternalStorageWritable())
            {
                File imageRoot = Helper.getGalleryDirectory(context);

                // Names have one-second resolution, so two saves within the same second target the
                // same file and the later one overwrites it.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
                File file = new File(imageRoot, df.format(new Date()) + ".jpeg");

                saveBitmap(bmp, file);
            }
            else
                resultMessage = context.getResources().getString(R.string.error_external_unavailable);
        }
        catch (Exception error)
        {
            resultMessage =  context.getResources().getString(R.string.error_save_photo);
        }

        return resultMessage;
    }

    /**
     * Путь к новому видеофайлу в галерее
     * @param context the context
     * @return исключение, если внешнее хранилище недоступно
     */
    public static String getVideoFileName(Context context) throws Exception
    {
        // Only builds the path; the file itself is not created. Throws with a user-facing message
        // when storage is not mounted.
        if (isExternalStorageWritable())
        {
            File videoRoot = Helper.getGalleryDirectory(context);

            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
            File file = new File(videoRoot, df.format(new Date()) + ".mp4");
            return file.getAbsolutePath();
        }

        throw new Exception(context.getResources().getString(R.string.error_external_unavailable));
    }
}
