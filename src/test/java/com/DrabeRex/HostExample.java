/*
 * Plays the Cordova host's part for the tests. run starts the server if nothing answers on its
 * port, calls DrabeRex.execute with a callback whose proxy web view records each PluginResult, and
 * then waitFor idles Robolectric's main looper so that results posted from AsyncTasks are
 * delivered. main prints each result's status name and message for the JSON given in the settings
 * system property.
 */
package com.DrabeRex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the Cordova host's part: creates DrabeRex, calls execute with the settings as
 * cordova.exec(ok, fail, "DrabeRex", action, [settings]) would, lets the main looper deliver the
 * AsyncTasks' results and prints each PluginResult. It starts stubs/server.py when nothing
 * answers on its port. Run: mvn -q test -Dtest=HostExample -Dsettings='{"Action": ...}'
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
	/**
	 * The port is probed by answers and handed to server.py as its only argument.
	 */
	static final int STANDIN_PORT = 8089;
	/**
	 * A limit in milliseconds, so sixty seconds per call.
	 */
	static final long TIME_LIMIT = 60000;

	@Test
	public void main() throws Exception {
		// getStatus returns an ordinal, which values() maps back to the status name.
		for (PluginResult result : run(System.getProperty("settings"))) {
			System.out.println(PluginResult.Status.values()[result.getStatus()] + " "
					+ result.getMessage());
		}
	}

	/**
	 * Returns the PluginResults that reached the web view, up to the call's answer (or the time
	 * limit).
	 */
	static List<PluginResult> run(String settings) throws Exception {
		startStandIn();
		List<PluginResult> results = new ArrayList<PluginResult>();
		new DrabeRex().execute("run", new JSONArray().put(new JSONObject(settings)),
				callback(results));
		waitFor(results);
		return results;
	}

	/** A callback whose web view keeps what is sent on it in results. */
	static CallbackContext callback(List<PluginResult> results) {
		// A dynamic proxy implements CordovaWebView: every method returns null, and only
		// sendPluginResult is recorded, in arrival order.
		CordovaWebView webView = (CordovaWebView) Proxy.newProxyInstance(
				CordovaWebView.class.getClassLoader(),
				new Class<?>[] { CordovaWebView.class }, (proxy, method, args) -> {
					if (method.getName().equals("sendPluginResult"))
						results.add((PluginResult) args[0]);
					return null;
				});
		// The callback id is always the same; calls are told apart by their result lists, not by
		// ids.
		return new CallbackContext("DrabeRex1", webView);
	}

	/**
	 * Idles the main looper until the last result is the call's answer: not NO_RESULT, and not an
	 * error that keeps the callback open for the answer to follow.
	 */
	static void waitFor(List<PluginResult> results) throws InterruptedException {
		long end = System.currentTimeMillis() + TIME_LIMIT;
		while (System.currentTimeMillis() < end) {
			// A precondition is that execute has already sent at least one result, because an
			// empty list would throw here.
			PluginResult last = results.get(results.size() - 1);
			// The wait stops on any result other than NO_RESULT, except an ERROR that keeps the
			// callback open, because an answer still follows that one.
			if (last.getStatus() != PluginResult.Status.NO_RESULT.ordinal()
					&& (last.getStatus() != PluginResult.Status.ERROR.ordinal() || !last.getKeepCallback()))
				return;
			// Robolectric's main looper runs posted tasks only when idled, so without this the
			// AsyncTasks' results would never reach the callback.
			shadowOf(Looper.getMainLooper()).idle();
			// The sleep gives the background threads time to finish between idles.
			Thread.sleep(20);
		}
	}

	static void startStandIn() throws Exception {
		// A server that is already running, for example one started by an earlier test, is reused.
		if (answers())
			return;
		Process server = new ProcessBuilder("python3", "stubs/server.py",
				String.valueOf(STANDIN_PORT)).inheritIO().start();
		// The shutdown hook ends the child process when the JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		// The loop polls up to 100 times with 100 ms pauses, so about ten seconds, and it
		// continues even if the server never answers.
		for (int i = 0; i < 100 && !answers(); i++)
			Thread.sleep(100);
	}

	static boolean answers() {
		// A successful connection is the only test; the socket is closed at once and nothing is
		// sent.
		try (Socket socket = new Socket("127.0.0.1", STANDIN_PORT)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
