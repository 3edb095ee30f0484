/*
 * Fetches an interstitial ad for the device's last known position and shows it full screen for a
 * limited time. doyourjob reads the network provider's last position into latitude and longitude.
 * It builds the dialog on the UI thread and starts a looper thread that calls the ad web service.
 * The first ad in the JSON answer becomes the shared pub. For an image ad, LoadAndShowImage
 * downloads the picture, puts it in the dialog, shows the dialog, and posts message 0 to
 * pubHandler, which dismisses the dialog after the ad's duration. The context must be an Activity,
 * because it is cast to one.
 */
package fr.caldano.pub;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import fr.caldano.APParameters;
import fr.caldano.location.APLocationManager;
import fr.caldano.logs.APLog;
import fr.caldano.wsmanager.APBaseUrl;
import fr.caldano.wsmanager.APWSManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class APPubManager {
    /**
     * Stays "0", as does longitude, when no last known network position exists.
     */
    static String latitude = "0";
    static String longitude = "0";
    static Context context;
    private static ImageView pubImageView;
    static Dialog dialog;


    static Pub pub;

    /**
     * Replaces APLocationManager's shared manager and position with the network provider's last
     * known fix before the request is built.
     */
    public static void doyourjob(Context c) {
        context = c;
        APLocationManager.lManager  = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        if(APLocationManager.lManager != null) {
            APLocationManager.maLocation = APLocationManager.lManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (APLocationManager.maLocation != null) {
                latitude = Double.toString(APLocationManager.maLocation.getLatitude());
                longitude = Double.toString(APLocationManager.maLocation.getLongitude());
            }

        }

        ((Activity)context).runOnUiThread(new Runnable() {
            // Only posts the dialog's construction to the UI thread; the ad request below starts
            // without waiting for it.
            public void run() {
                dialog = new Dialog(context);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                LinearLayout layout = new LinearLayout(context);
                layout.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                layoutParams.setMargins(2, 2, 2, 2);
                layout.setLayoutParams(layoutParams);
                pubImageView = new ImageView(context);
                // This is the same params object already given to the layout, so both views end
                // with zero margins.
                layoutParams.setMargins(0, 0, 0, 0);
                pubImageView.setLayoutParams(layoutParams);
                pubImageView.setClickable(true);
                pubImageView.setBackgroundColor(Color.WHITE);
                layout.addView(pubImageView);
                dialog.setContentView(layout);
                dialog.getWindow().getAttributes().width = LayoutParams.MATCH_PARENT;
                dialog.getWindow().getAttributes().height = LayoutParams.MATCH_PARENT;
            }
        });
        // Runs the request on its own looper thread; the looper is quit in both callbacks, which
        // ends the loop started in finally.
        Thread threadPub = new Thread(new Runnable() {
            public void run() {
                // The web service call needs a looper on this background thread
                Looper.prepare();
                final Looper pubLooper = Looper.myLooper();
                try {
                    Map<String, String> param = new HashMap<String, String>();
                    param.put("lat", latitude);
                    param.put("lng", longitude);
                    APWSManager apwsmanager = new APWSManager(context, new APWSManager.APWSRequestState() {
                        @Override
                        public void customURLFinishedDownload(String _customURLResult) {
                            // The looper is quit before parsing, so the image download goes
                            // through AsyncTask rather than through this thread.
                            pubLooper.quit();
                            try {
                                JSONArray jsonArray = new JSONArray(_customURLResult);
                                // Only the first element is used; an empty array shows nothing.
                                if (jsonArray.length() > 0) {
                                    pub = new Pub((JSONObject) jsonArray.get(0));
                                    // An HTTP ad is only logged and never displayed; every other
                                    // type is treated as an image.
                                    if (pub.getType().equals("HTTP")) {
                                        APLog.printAPLog(APLog.SDK.PUB, "Type = HTTP");
                                    } else {
                                        APLog.printAPLog(APLog.SDK.PUB, "Type = IMG");
                                        if (pub.imgUrl != null) {
                                            new LoadAndShowImage().execute(pub.imgUrl);
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void customURLFailedDownload(String errorMsg) {
                            pubLooper.quit();
                            APLog.printAPLog(APLog.SDK.PUB, "Impossible de récupérer l'intersticiel");
                        }
                    });
                    apwsmanager.callAPWSRequest(APBaseUrl.getSDKDomaine(), APParameters.ACTION_PUB, param, null, APWSManager.TypeMethod.GET, false);
                } catch (final Exception e) {
                    e.printStackTrace();
                } finally {
                    // Looper.loop() blocks, so this thread keeps running to handle messages posted
                    // to its looper until that looper quits, once the ad's answer has come.
                    Looper.loop();
                }
            }
        });
        threadPub.start();
    }
    // Message 0 closes the interstitial once its duration has elapsed
    static final Handler pubHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                dialog.dismiss();
            }
        }
    };

    /**
     * Downloads the image in the background and then shows the dialog on the UI thread.
     */
    static class LoadAndShowImage extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bmp = null;
            try {
                URL myurl = new URL(params[0]);
                InputStream picture = myurl.openStream();
                bmp = BitmapFactory.decodeStream(picture);
                picture.close();
            } catch (MalformedURLException e1) {
                e1.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                pubImageView.setImageBitmap(bitmap);
            }
            // The click listener is set even when no bitmap loaded, so tapping the empty view
            // still opens pub.url.
            pubImageView.setOnClickListener(new View.OnClickListener() {@Override
                public void onClick(View v) {
                    try {
                        // Opens the ad's link; any failure, such as no activity to handle it, is
                        // ignored.
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(pub.url));
                        context.startActivity(i);
                    } catch (Exception e) {
                    }
                }

            });
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog.show();
                    // pub.getDuration() is in milliseconds, for example 5000 for a "duration" of
                    // "5", after which message 0 closes the dialog.
                    pubHandler.sendEmptyMessageDelayed(0, pub.getDuration());
                }
            });

        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the download starts.
            pubImageView.setClickable(true);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

    }

}
