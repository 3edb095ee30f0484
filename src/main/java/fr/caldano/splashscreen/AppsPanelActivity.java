/*
 * Activity base class whose three-argument setContentView sets the activity layout first, then
 * passes itself, the splash resource and the delay to AppsPanel.setSplashScreenOnActivity.
 */
package fr.caldano.splashscreen;

import android.app.Activity;
import android.os.Bundle;

import fr.caldano.AppsPanel;

public class AppsPanelActivity extends Activity
{
    /** Called when the activity is first created. */

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    public void setContentView(int layoutRessource, int ressourceSplash, int time)
    {
        super.setContentView(layoutRessource);
        AppsPanel.setSplashScreenOnActivity(this, ressourceSplash, time);
    }
}
