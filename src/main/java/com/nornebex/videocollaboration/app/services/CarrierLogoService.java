/*
 * Downloads a logo image for an id into app-private storage on a background task, then draws it
 * into an ImageView or falls back to a bundled banner drawable. The singleton keeps the stored
 * file name and a saved flag, which saveLogo sets and renderLogo reads. renderLogo therefore shows
 * the download only after a saveLogo has succeeded, and a failed save clears both fields. The
 * callback runs from onPostExecute, on the thread AsyncTask posts results to.
 */
package com.nornebex.videocollaboration.app.services;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.nornebex.videocollaboration.app.R;
import com.nornebex.videocollaboration.app.enums.ApiCall;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.io.IOUtils;

public class CarrierLogoService {

    private static CarrierLogoService instance = new CarrierLogoService();
    private String fileName;
    private boolean savedLogo = false;
    private final ApiService apiService = ApiService.getInstance();

    private CarrierLogoService() {}

    public static CarrierLogoService getInstance() {
        return instance;
    }

    /**
     * Download the carrier logo by id and save it to private storage
     * @param activity the Activity
     * @param logoId the carrier logo id
     * @param callback receives whether the logo was saved
     */
    public void saveLogo(final Activity activity, String logoId, final ApiService.ApiCallback<Boolean> callback) {
        // A null id reports false at once, on the calling thread, and leaves the state of any
        // earlier save untouched.
        if(logoId == null) {
            callback.call(false);
            return;
        }

            AsyncTask<String, Void, Boolean> task = new AsyncTask<String, Void, Boolean>() {

                @Override
                protected Boolean doInBackground(String... params) {
                    try {
                        // The URL is host, API prefix, "upload/", the raw id and "/gallerySmall",
                        // joined with no encoding.
                        URL url = new URL(apiService.getHost(activity) + ApiCall.getPrefix() + "upload/" + params[0] + "/gallerySmall");
                        URLConnection urlConnection = url.openConnection();
                        InputStream in = urlConnection.getInputStream();
                        fileName = params[0];
                        // Slashes and backslashes become underscores because openFileOutput
                        // rejects names with path separators; for example "a/b\c" is stored as
                        // "a_b_c".
                        fileName = fileName.replaceAll("/", "_");
                        fileName = fileName.replaceAll("\\\\", "_");
                        FileOutputStream fout = activity.openFileOutput(fileName, Context.MODE_PRIVATE);
                        try {
                            // The whole response is buffered in memory before it is written.
                            fout.write(IOUtils.toByteArray(in));
                        } finally {
                            // Both streams are closed even when the write throws; the exception
                            // then reaches the catch below and marks the save as failed.
                            fout.close();
                            in.close();
                        }
                        savedLogo = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        savedLogo = false;
                        fileName = null;
                    }

                    return savedLogo;
                }

                @Override
                protected void onPostExecute(Boolean success) {
                    super.onPostExecute(success);
                    callback.call(success);
                }
            };

            task.execute(logoId);
    }

    public void renderLogo(final Activity activity, ImageView imageView) {
        boolean success = false;
        if(savedLogo) {
            try {
                FileInputStream fin = activity.openFileInput(fileName);
                Bitmap bitmap = BitmapFactory.decodeStream(fin);
                fin.close();
                imageView.setImageBitmap(bitmap);
                // decodeStream returns null for undecodable data, which also leads to the
                // fallback.
                success = bitmap != null;
            } catch (Exception e) {
                success = false;
            }
        }

        if(!success){
            imageView.setImageResource(R.drawable.banner_image);
        }
    }
}
