/*
 * Stand-in for the GCM client library's GCMRegistrar, which no registry serves. Google's push
 * service can't be had here: register answers as it would, with a new registration id delivered
 * to the app's <package>.GCMIntentService.
 */
package com.google.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.UUID;

public final class GCMRegistrar {

	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	public static void checkDevice(Context context) {
		// Only the API level is checked here; the GCM library also requires the Google services
		// framework package.
		if (Build.VERSION.SDK_INT < 8) {
			throw new UnsupportedOperationException("Push registration needs Android API level 8 or later, this device has "
					+ Build.VERSION.SDK_INT);
		}
	}

	public static void checkManifest(Context context) {
		ComponentName service = serviceOf(context);
		try {
			// Only the service is checked here; the library also checks the permissions and
			// receivers.
			context.getPackageManager().getServiceInfo(service, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Service " + service.getClassName() + " is not declared in the manifest");
		}
	}

	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(PROPERTY_REG_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		Intent answer = new Intent(ACTION_REGISTRATION).setComponent(serviceOf(context));
		// The sender ids are ignored and a random id is returned; the library sends them to
		// Google.
		answer.putExtra(EXTRA_REGISTRATION_ID, UUID.randomUUID().toString());
		context.startService(answer);
	}

	static void setRegistrationId(Context context, String registrationId) {
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
				.putString(PROPERTY_REG_ID, registrationId).commit();
	}

	private static ComponentName serviceOf(Context context) {
		return new ComponentName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
	}
}
