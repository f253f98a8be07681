package com.cyteNia;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/** The test's side of the app's world: the host the tracks come from, and waiting for results. */
final class TestSupport {

	/** The port that the sections' remote tracks name. */
	static final String HOST = "http://127.0.0.1:47815";

	/**
	 * Created by the first serve() and set back to null by stopServing().
	 */
	private static HttpServer server;
	/**
	 * One controller per service class, so a repeated start reaches the same instance, as on a
	 * device.
	 */
	private static final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
	/**
	 * Intents registered for binds. runStartedServices skips start requests that match them.
	 */
	private static final List<Intent> bindIntents = new ArrayList<>();
	/**
	 * Never reset, so start ids keep rising across tests.
	 */
	private static int startId;

	/** Serves a body at a path of the host; status 200 unless given. */
	static void serve(String path, String type, byte[] body) {
		serve(path, type, body, 200);
	}

	static void serve(String path, String type, byte[] body, int status) {
		serve(path, type, body, status, 0);
	}

	/** Serves a body after a delay, as a slow server does. */
	static void serve(String path, final String type, final byte[] body, final int status, final long delayMillis) {
		try {
			if (server == null) {
				// The port must match HOST. If a previous server was not stopped, binding fails
				// and becomes an AssertionError.
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", 47815), 0);
				server.start();
			}
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		// createContext throws for a path that already has a handler, so a path can be served only
		// once until stopServing().
		server.createContext(path, exchange -> {
			try {
				// With no executor set, exchanges run on the server's single dispatcher thread, so
				// a delay here also holds back every other request.
				Thread.sleep(delayMillis);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			exchange.getResponseHeaders().add("Content-Type", type);
			// HttpServer reads 0 as a chunked body of any length and -1 as no body at all, so an
			// empty body must pass -1.
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
	}

	static void stopServing() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/**
	 * Creates a service and has bindService hand it to whoever binds it with one of the actions,
	 * or with none, as the system does.
	 */
	static <T extends Service> ServiceController<T> bindable(Class<T> type, String... actions) {
		ServiceController<T> controller = Robolectric.buildService(type).create();
		running.put(type, controller);
		Context context = RuntimeEnvironment.getApplication();
		ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
		ComponentName name = new ComponentName(context, type);
		// The plain intent is always registered, so binds with no action also reach the service.
		bindIntents.add(new Intent(context, type));
		for (String action : actions) {
			bindIntents.add(new Intent(action, null, context, type));
		}
		// Every recorded intent is checked, but only those naming this service are registered
		// again.
		for (Intent intent : bindIntents) {
			if (intent.getComponent().equals(name)) {
				application.setComponentNameAndServiceForBindServiceForIntent(intent, name, controller.get().onBind(null));
			}
		}
		return controller;
	}

	/** The running instance of a service the app started, or null. */
	static <T extends Service> T running(Class<T> type) {
		ServiceController<? extends Service> controller = running.get(type);
		return controller != null ? type.cast(controller.get()) : null;
	}

	/** Forgets the services of an earlier test. */
	static void forgetServices() {
		for (ServiceController<? extends Service> controller : running.values()) {
			controller.destroy();
		}
		running.clear();
		bindIntents.clear();
		// Drains the queue, so start requests left by an earlier test are never run.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
			// dropped
		}
	}

	/**
	 * Starts each service the app asked to start, as the system does: the running instance of its
	 * class, or a new one. Robolectric lists the intents of binds among them, which start nothing.
	 */
	static void runStartedServices() {
		ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
		next:
		for (Intent intent; (intent = application.getNextStartedService()) != null; ) {
			for (Intent bind : bindIntents) {
				// filterEquals compares action, data, type, class and categories, not extras.
				if (bind.filterEquals(intent)) {
					continue next;
				}
			}
			try {
				Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
				ServiceController<? extends Service> controller = running.get(type);
				// A new instance is built only when none of the class is running.
				if (controller == null) {
					controller = Robolectric.buildService(type, intent).create();
					running.put(type, controller);
				}
				controller.withIntent(intent).startCommand(0, ++startId);
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Runs the main looper and the services the app starts until the condition holds, for at most
	 * ten seconds.
	 */
	static void idleUntil(Callable<Boolean> condition) {
		long end = System.nanoTime() + 10_000_000_000L;
		try {
			while (true) {
				shadowOf(Looper.getMainLooper()).idle();
				runStartedServices();
				// The condition is checked only after a pass, so even one already true gets a full
				// pass first.
				if (condition.call()) {
					return;
				}
				if (System.nanoTime() > end) {
					fail("timed out waiting");
				}
				// Gives the server's threads time to answer before the next pass.
				Thread.sleep(10);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Collects the local broadcasts with the given actions. */
	static List<Intent> collect(String... actions) {
		final List<Intent> received = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		// A broadcast matches only if its filter holds all of the broadcast's categories. With
		// DEFAULT added, intents carrying that category are collected too.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String action : actions) {
			filter.addAction(action);
		}
		Context context = RuntimeEnvironment.getApplication();
		// LocalBroadcastManager delivers on the main looper, so intents arrive only while
		// idleUntil runs it.
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				received.add(intent);
			}
		}, filter);
		return received;
	}

	/** The first collected broadcast with the action, once it came. */
	static Intent await(final List<Intent> received, final String action) {
		idleUntil(() -> find(received, action) != null);
		return find(received, action);
	}

	static Intent find(List<Intent> received, String action) {
		// Iterates a copy, so a broadcast added during the loop cannot raise
		// ConcurrentModificationException.
		for (Intent intent : new ArrayList<>(received)) {
			if (action.equals(intent.getAction())) {
				return intent;
			}
		}
		return null;
	}

	private TestSupport() {
	}
}
