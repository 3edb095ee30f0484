package fr.caldano;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.android.volley.RequestQueue;

import fr.caldano.logs.APLog;
import fr.caldano.sondage.APSondageManager;
import fr.caldano.stats.APStats;
import fr.caldano.test.DemoAppsPanelActivity;
import fr.caldano.utils.Network;
import fr.caldano.wsmanager.APWSManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import stub.WebServiceStub;

/**
 * Starts the web service stand-in for each test and gives the SDK back the state of a fresh
 * process: Robolectric keeps the static fields of a class from one test to the next.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {

	protected WebServiceStub server;
	protected final List<Throwable> uncaught = new CopyOnWriteArrayList<Throwable>();

	@Before
	public void startServer() throws IOException {
		freshProcess();
		server = WebServiceStub.start(WebServiceStub.DATA);
	}

	protected void freshProcess() {
		ReflectionHelpers.setStaticField(AppsPanel.class, "instance", null);
		ReflectionHelpers.setStaticField(AppsPanel.class, "appsContext", null);
		ReflectionHelpers.setStaticField(APWSManager.class, "mRequest", null);
		ReflectionHelpers.setStaticField(APSondageManager.class, "reponse", null);
		ReflectionHelpers.setStaticField(Network.class, "dialog", null);
		APParameters.setActivatePub(false);
		APParameters.setActivateSondage(false);
		APParameters.setActivatePush(false);
		APParameters.setActivateLocation(false);
		APParameters.setActivateAppreciation(false);
		APParameters.setActivateHasMess(false);
		APParameters.registrationID = "none";
		APParameters.existsLocation = false;
		APStats.openArray = new ArrayList<String>();
		APStats.eventArray = new ArrayList<String>();
		APStats.parcoursArray = new ArrayList<String>();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
	}

	@After
	public void stopServer() {
		server.stop();
		RequestQueue requests = ReflectionHelpers.getStaticField(APWSManager.class, "mRequest");
		if (requests != null) {
			requests.cancelAll(request -> true);
			requests.stop();
		}
		idle(300); // answers already decoding land in this test, not in the next one
	}

	/** The stand-in answering from the demo data with one file replaced. */
	protected void serveWith(String file, String content) throws IOException {
		server.stop();
		File data = Files.createTempDirectory("data").toFile();
		for (File original : WebServiceStub.DATA.listFiles()) {
			Files.copy(original.toPath(), new File(data, original.getName()).toPath());
		}
		Files.write(new File(data, file).toPath(), content.getBytes("UTF-8"));
		server = WebServiceStub.start(data);
	}

	protected ActivityController<DemoAppsPanelActivity> launch() {
		return Robolectric.buildActivity(DemoAppsPanelActivity.class).setup();
	}

	/** Runs the main looper, as the host does, until done holds (10 s at most). */
	protected void await(String what, BooleanSupplier done) {
		for (int i = 0; i < 200; i++) {
			if (done.getAsBoolean()) {
				return;
			}
			idle(50);
		}
		fail(what);
	}

	/** Runs the main looper for that long, in the clock's time and in real time. */
	protected void idle(long millis) {
		for (long elapsed = 0; elapsed < millis; elapsed += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	protected List<Map<String, String>> awaitCall(String action) {
		await("call " + action, () -> !server.received(action).isEmpty());
		return server.received(action);
	}

	/** The next activity that activity starts, once it has started one. */
	protected Intent awaitStarted(Activity activity) {
		Intent[] started = new Intent[1];
		await("started activity", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return started[0];
	}

	/** The lines that the SDK has logged for that module, in order. */
	protected static List<String> sdkLog(APLog.SDK module) {
		return ShadowLog.getLogsForTag("[SDK APPS-PANEL] [" + module + "] ").stream().map(line -> line.msg)
				.collect(Collectors.toList());
	}

	/** The dialog shown whose title or message is text; a dialog may come from another thread. */
	protected AlertDialog awaitDialog(String text) {
		AlertDialog[] found = new AlertDialog[1];
		await("dialog " + text, () -> (found[0] = shownDialog(text)) != null);
		return found[0];
	}

	protected static AlertDialog shownDialog(String text) {
		for (Dialog dialog : shownDialogs()) {
			if (dialog instanceof AlertDialog && dialog.isShowing()) {
				ShadowAlertDialog shadow = shadowOf((AlertDialog) dialog);
				if (text.equals(String.valueOf(shadow.getTitle())) || text.equals(String.valueOf(shadow.getMessage()))) {
					return (AlertDialog) dialog;
				}
			}
		}
		return null;
	}

	protected static List<Dialog> shownDialogs() {
		while (true) {
			try {
				return new ArrayList<Dialog>(ShadowDialog.getShownDialogs());
			} catch (java.util.ConcurrentModificationException shownMeanwhile) {
				// a background thread showed one: read again
			}
		}
	}

	/** Clicks a dialog's button on the thread that owns the dialog, as a touch would. */
	protected static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).post(() -> dialog.getButton(button).performClick());
	}

	protected static void clickItem(AlertDialog dialog, int position) {
		dialog.getListView().post(() -> dialog.getListView().performItemClick(null, position, position));
	}
}
