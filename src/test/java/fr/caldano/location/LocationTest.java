/*
 * Tests the location module: the first fix after startup is posted once to majgeoloc with its
 * coordinates, later fixes send nothing, and a SecurityException from requestLocationUpdates does
 * not stop startup from reaching apns.
 */
package fr.caldano.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import fr.caldano.APParameters;
import fr.caldano.SdkTestCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.Map;

public class LocationTest extends SdkTestCase {

	@Test
	public void theFirstFixIsSentOnce() {
		ShadowLocationManager locations = shadowOf((LocationManager) launch().get().getSystemService(Context.LOCATION_SERVICE));
		// The fix is simulated only after startup has reached apns.
		awaitCall("apns");
		locations.simulateLocation(fix(48.8566, 2.3522));
		Map<String, String> sent = awaitCall("majgeoloc").get(0);
		assertEquals("48.8566", sent.get("latitude"));
		assertEquals("2.3522", sent.get("longitude"));
		// existsLocation turns true once the fix is sent; the second fix comes after that.
		await("sent", () -> APParameters.existsLocation);

		locations.simulateLocation(fix(45.764, 4.8357));
		idle(1000);
		// After a second of looper time there is still exactly one majgeoloc call.
		assertEquals(1, server.received("majgeoloc").size());
	}

	@Test
	@Config(shadows = RefusingLocationManager.class)
	public void aRefusedNetworkLocationLetsTheStartGoOn() {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// GPS is switched off before launch; every requestLocationUpdates call of this signature
		// throws through the shadow below.
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		launch();
		awaitCall("apns");
	}

	/** A device on which the app's location permission is refused. */
	@Implements(LocationManager.class)
	public static class RefusingLocationManager extends ShadowLocationManager {
		/**
		 * Replaces Robolectric's implementation so a request fails as it would without the
		 * location permission.
		 */
		@Implementation
		protected void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener) {
			throw new SecurityException("location permission refused");
		}
	}

	private static Location fix(double latitude, double longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		// Gives the fix the current time.
		fix.setTime(System.currentTimeMillis());
		return fix;
	}
}
