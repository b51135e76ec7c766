/*
 * Runs the image checks off the main thread while a non-cancelable, indeterminate progress dialog
 * is shown. onPreExecute shows the dialog, doInBackground fills amountImages, and onPostExecute
 * dismisses the dialog before handing the success flag and count to the delegate on the main
 * thread. Callers start it with execute, passing a URL prefix and a count string.
 */
package com.alrotec.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Counts how many numbered PNG files answer a HEAD request with 200, checking indexes 1 to
 * limit.
 */
public class CheckFileExistTask extends AsyncTask<String, Void, Boolean> {
    public AsyncResponse delegate = null;//Call back interface

    private String urlString;
    private int limitImages;
    private int amountImages;

    protected ProgressDialog dialog;

    public interface AsyncResponse {
        void processFinish(boolean output, int amoutImages);
    }

    public CheckFileExistTask(AsyncResponse delegate, Context context) {
        this.delegate = delegate;
        dialog = new ProgressDialog(context);
        dialog.setMessage("Loading...");
        dialog.setCancelable(false);
        dialog.setIndeterminate(true);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(android.R.color.transparent)));
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (dialog != null) {
            this.dialog.show();
        }
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // For prefix "…/img" and count "3", this checks img1.png, img2.png and img3.png.
        urlString = params[0];
        // The count is parsed before the try block, so a non-numeric count throws here instead of
        // returning false.
        limitImages = Integer.parseInt(params[1]);
        try {
            boolean checkImage = true;
            amountImages = 0;

            // With a count of zero or less the loop never runs, and the result is true with zero
            // images.
            for (int i = 1; i <= limitImages; i++) {
                // This static setting applies to every HttpURLConnection in the process, so a
                // redirect response counts as missing rather than being followed.
                HttpURLConnection.setFollowRedirects(false);
                URL url = new URL(urlString + i + ".png");
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("HEAD");

                // Only 200 counts as present; any other status, such as 404 or 302, is skipped and
                // the scan goes on.
                checkImage = (con.getResponseCode() == HttpURLConnection.HTTP_OK);
                if (checkImage){
                    amountImages++;
                }
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        if (dialog != null) {
            this.dialog.dismiss();
        }
        delegate.processFinish(result, amountImages);
    }
}
