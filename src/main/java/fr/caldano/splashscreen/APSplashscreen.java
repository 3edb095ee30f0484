package fr.caldano.splashscreen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import fr.caldano.R;

/**
 * Static helpers that show a splash layout either as a non-cancelable dialog over the current
 * screen or as the activity's own content before switching activity.
 */
public class APSplashscreen
{

    /* Splash screen dialog */
    private static Dialog mSplashDialog;

    /**
     * Shows a Dialog that displays the splash screen, then removes it after the given delay
     */
    public static void setSplashScreenOnActivity (Context context, int layoutRessource, int time)
    {
        mSplashDialog = new Dialog (context,R.style.APSplashscreen);
        mSplashDialog.setContentView(layoutRessource);
        // The back key cannot close the dialog, so only the delayed runnable removes it.
        mSplashDialog.setCancelable(false);
        mSplashDialog.show();


        // Set Runnable to remove splash screen after the delay
        final Handler handler = new Handler();
        // The Handler uses the calling thread's Looper, so removal runs on that thread after time
        // milliseconds; the caller needs a Looper.
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
              removeSplashScreen();
          }
        }, time);
    }

    /**
     * Removes the Dialog that displays the splash screen
     */
    private static void removeSplashScreen()
    {
        // Removal can run when the field is already cleared, so null is skipped.
        if (mSplashDialog != null)
            {
                mSplashDialog.dismiss();
                mSplashDialog = null;
            }
    }



    /**
     * Shows layoutImage as the activity content, waits on a background thread, then finishes the
     * activity and starts nextActivity.
     */
    public static <T> void getSplashscreen(final int layoutImage, final Class<T> nextActivity, final int splashTime, final Activity activity)
    {
        activity.setContentView(layoutImage);
        Thread splashThread = new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    try
                    {
                        int waited = 0;
                        // Waiting goes in 100 ms steps and rounds up: splashTime 250 waits 300 ms,
                        // and 0 or less skips waiting.
                        while(waited < splashTime)
                        {
                            sleep(100);
                            waited += 100;
                        }
                    }
                    catch(InterruptedException e)
                    {
                        // do nothing
                    }
                }
                catch(Throwable e)
                {
                    // do nothing
                }
                // Both catches swallow errors, so an interrupted wait still reaches this switch.
                activity.finish();
                activity.startActivity(new Intent(activity, nextActivity));
            }
        };
        splashThread.start();
    }


}
