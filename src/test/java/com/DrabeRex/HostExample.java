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
	static final int STANDIN_PORT = 8089;
	static final long TIME_LIMIT = 60000;

	@Test
	public void main() throws Exception {
		for (PluginResult result : run(System.getProperty("settings"))) {
			System.out.println(PluginResult.Status.values()[result.getStatus()] + " "
					+ result.getMessage());
		}
	}

	/**
	 * Returns the PluginResults that reached the web view, up to the first that is not
	 * NO_RESULT (or the time limit).
	 */
	static List<PluginResult> run(String settings) throws Exception {
		startStandIn();
		List<PluginResult> results = new ArrayList<PluginResult>();
		CordovaWebView webView = (CordovaWebView) Proxy.newProxyInstance(
				CordovaWebView.class.getClassLoader(),
				new Class<?>[] { CordovaWebView.class }, (proxy, method, args) -> {
					if (method.getName().equals("sendPluginResult"))
						results.add((PluginResult) args[0]);
					return null;
				});
		new DrabeRex().execute("run", new JSONArray().put(new JSONObject(settings)),
				new CallbackContext("DrabeRex1", webView));
		long end = System.currentTimeMillis() + TIME_LIMIT;
		while (results.get(results.size() - 1).getStatus() == PluginResult.Status.NO_RESULT
				.ordinal() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return results;
	}

	static void startStandIn() throws Exception {
		if (answers())
			return;
		Process server = new ProcessBuilder("python3", "stubs/server.py",
				String.valueOf(STANDIN_PORT)).inheritIO().start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		for (int i = 0; i < 100 && !answers(); i++)
			Thread.sleep(100);
	}

	static boolean answers() {
		try (Socket socket = new Socket("127.0.0.1", STANDIN_PORT)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
