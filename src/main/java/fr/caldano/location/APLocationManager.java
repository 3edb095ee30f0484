/*
 * Starts location updates from a single provider and reports one position to the web service.
 * doyourjob picks GPS when it is enabled and the network provider otherwise, then registers a
 * listener. The listener stores each fix in the shared static maLocation. While
 * APParameters.existsLocation is false, it sends the latitude and longitude through APWSManager.
 * On a successful answer it sets that flag, and after success or failure it unregisters itself.
 * The static lManager and context are read by the listener and are also reassigned by
 * APPubManager.
 */
package fr.caldano.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import fr.caldano.APParameters;
import fr.caldano.logs.APLog;
import fr.caldano.wsmanager.APBaseUrl;
import fr.caldano.wsmanager.APWSManager;

import java.util.HashMap;
import java.util.Map;

public class APLocationManager {
    /**
     * Latest fix delivered by the listener; APPubManager also overwrites it with the network
     * provider's last known position.
     */
    public static Location maLocation = null;
    public static LocationManager lManager ;
    public static Context context;


    /**
     * Must run before any fix arrives, because the listener's callbacks use the context and
     * lManager stored here; updates are requested every 1000 ms with no minimum distance.
     */
    public static void doyourjob(Context c) {
        lManager  = (LocationManager)c.getSystemService(Context.LOCATION_SERVICE);
        context = c;
        if(isGPSActive(c)) {

            try {
                lManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        1000,
                        0,
                        new APLocationListener()
                        );
                } catch (RuntimeException e) {
                    // Failure here, such as a SecurityException when location permission is
                    // refused, is only logged, and the network provider is not tried instead.
                    APLog.printAPLog(APLog.SDK.LOCALISATION, "runtime GPS ?");
                }
        } else {
            try {
                lManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        1000,
                        0,
                        new APLocationListener()
                );
            } catch (RuntimeException err) {
                // covers a refused location permission (SecurityException), as for GPS

            }


        }
    }

    /**
     * Registered once per doyourjob call and removed from lManager only after the web service
     * answers.
     */
    static class APLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            maLocation = location;
            // The flag becomes true only in the success callback, so each fix that arrives before
            // that answer sends another request.
            if(!APParameters.existsLocation) {
                Map<String, String> param = new HashMap<String, String>();
                param.put("latitude", String.valueOf(maLocation.getLatitude()));
                param.put("longitude", String.valueOf(maLocation.getLongitude()));
                // Location updates stop once the position has been sent or the request failed
                APWSManager apwsmanager = new APWSManager(context, new APWSManager.APWSRequestState() {
                    @Override
                    public void customURLFinishedDownload(String _customURLResult) {
                        APParameters.existsLocation = true;
                        lManager.removeUpdates(APLocationListener.this);

                    }
                    @Override
                    public void customURLFailedDownload(String errorMsg) {
                        APLog.printAPLog(APLog.SDK.LOCALISATION, errorMsg);
                        APLog.printAPLog(APLog.SDK.LOCALISATION, "Pas d'envoi de Localisation");
                        lManager.removeUpdates(APLocationListener.this);
                    }
                });
                // Sent as a GET to the SDK domain with the "latitude" and "longitude" parameters
                // built above.
                apwsmanager.callAPWSRequest(APBaseUrl.getSDKDomaine(), APParameters.ACTION_MAJGEOLOC, param, null, APWSManager.TypeMethod.GET, false);
            }

        }

        @Override
        public void onProviderDisabled(String provider) {
                APLog.printAPLog(APLog.SDK.LOCALISATION, "Location disabled");

        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }


    /**
     * Builds its own LocationManager from the given context instead of using lManager, and queries
     * the GPS provider twice: once for the log and once for the result.
     */
    private static boolean isGPSActive(Context context) {
        LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            APLog.printAPLog(APLog.SDK.LOCALISATION, "isGPSActive:YES");
        }
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }



}
