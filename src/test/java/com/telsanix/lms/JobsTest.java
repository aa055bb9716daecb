/*
 * Robolectric tests drive the static entry points of MainActivity and the link handling of
 * IntentActivity, then check what happened through three channels: started intents, toasts, and
 * the "Unity" log lines gathered by LaunchExample.unity(). Most tests first call game(), which
 * launches the activity that the launcher intent resolves to and passes it to SetUnityContext. The
 * static fields of both activities persist across tests, so reset() clears them before each test.
 * The network tests run local HttpServer instances, and the update tests send https requests to a
 * local page.
 */
package com.telsanix.lms;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static com.telsanix.lms.LaunchExample.unity;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** One test for each job of the plug-in, then the branches that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest
{
	/**
	 * PACKAGES, APPS, IMAGE_INTENTS and STRING_INTENTS are parallel lists, so index i in each one
	 * refers to the same messenger; reordering only one of them breaks the loops that pair a share
	 * method with its expected package and toast name.
	 */
	static final String[] PACKAGES = {"com.kakao.talk", "jp.naver.line.android", "org.telegram.messenger", "com.whatsapp", "com.tencent.mm", "kik.android"};
	static final String[] APPS = {"카카오톡", "라인", "텔레그램", "WhatsApp", "WeChat", "Kik"};
	static final List<Consumer<String>> IMAGE_INTENTS = List.of(MainActivity::KakaoTalkImageIntent, MainActivity::LineImageIntent,
			MainActivity::TelegramImageIntent, MainActivity::WhatsAppImageIntent, MainActivity::WeChatImageIntent, MainActivity::KikImageIntent);
	static final List<Consumer<String>> STRING_INTENTS = List.of(MainActivity::KakaoTalkStringIntent, MainActivity::LineStringIntent,
			MainActivity::TelegramStringIntent, MainActivity::WhatsAppStringIntent, MainActivity::WeChatStringIntent, MainActivity::KikStringIntent);
	/**
	 * IntentActivity must store this exact string in MainActivity.data and pass it unchanged into
	 * the join message.
	 */
	static final String LINK = "http://invite-service.example/invite?room=7";
	/**
	 * storePort stays 0 until serveStorePage starts its server and then keeps that port for the
	 * whole JVM; the handler reads storePage on every request, so a test can swap the page between
	 * calls.
	 */
	static int storePort;
	static String storePage;

	Application app = RuntimeEnvironment.getApplication();

	/**
	 * Static fields outlive each test, so leftover values would leak between tests; for example, a
	 * stale isUnityActivated would make the launch-link test see the game as already running.
	 */
	@Before public void reset()
	{
		MainActivity.m_Activity = null;
		MainActivity.myContext = null;
		MainActivity.url = null;
		MainActivity.data = null;
		MainActivity.isUnityActivated = false;
		IntentActivity.data = null;
	}

	/** The game starts from the launcher and makes its first call. */
	void game() throws Exception
	{
		// Every test that shares, uses the clipboard or shows a toast needs this call to run
		// first.
		MainActivity.SetUnityContext(LaunchExample.launch().get());
	}

	Intent started()
	{
		// Each call removes the next started intent from the queue and returns null when none is
		// left, which the tests use to assert that nothing was started.
		return shadowOf(app).getNextStartedActivity();
	}

	static String invite(String room)
	{
		// For example, invite("42") gives "42", a blank line, the invite URL with room=42, and a
		// blank line; callers match it with startsWith, so text after it may vary.
		return room + "\n\nhttp://invite-service.example/invite?room=" + room + "\n\n";
	}

	@Test public void gameStartsAndQuits() throws Exception
	{
		ActivityController<? extends Activity> game = LaunchExample.launch();
		assertTrue(game.get() instanceof MainActivity);
		assertTrue(MainActivity.isUnityActivated);
		game.pause().stop().destroy();
		// Teardown must produce exactly two lines in this order: the back-press message, then the
		// player's quit.
		assertEquals(List.of("Socket.BackPressQuit(\"zz\")", "quit"), unity());
	}

	@Test public void inviteLinkStartsTheGameAndJoinsOnce() throws Exception
	{
		Activity links = LaunchExample.start(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK))).get();
		assertTrue(links instanceof IntentActivity);
		assertEquals(LINK, MainActivity.data);
		assertEquals(new ComponentName(app, MainActivity.class), started().getComponent());
		assertTrue(links.isFinishing());
		MainActivity.StartAuto();
		// The second call must not send a second join message.
		MainActivity.StartAuto();
		assertEquals(List.of("Socket.JoinToRoomAutoLaunch(\"" + LINK + "\")"), unity());
	}

	@Test public void inviteLinkWhileRunningOnlyFinishes() throws Exception
	{
		game();
		Activity links = LaunchExample.start(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK))).get();
		assertEquals(LINK, MainActivity.data);
		// When the game is already running, the link is stored but no new MainActivity is started.
		assertNull(started());
		assertTrue(links.isFinishing());
	}

	@Test public void intentWithoutLinkStoresAndStartsNothing()
	{
		// The intent has no data, so nothing is stored, nothing starts, and the activity stays
		// open.
		Activity links = Robolectric.buildActivity(IntentActivity.class, new Intent(Intent.ACTION_VIEW)).setup().get();
		assertNull(MainActivity.data);
		assertNull(started());
		assertFalse(links.isFinishing());
	}

	@Test public void socketIsPolledEverySecond() throws Exception
	{
		game();
		MainActivity.StartHandler();
		// idle() runs only the tasks that are due now, which gives the first poll; idleFor(2 s)
		// then adds two more, for 1 + 2 = 3 messages.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("Socket.UpdateSocketFromHandler(\"\")"), unity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(3, unity().size());
	}

	@Test public void imageGoesToEachMessenger() throws Exception
	{
		game();
		for (int i = 0; i < PACKAGES.length; i++)
		{
			// The test passes the image as a string and expects it back as a parsed Uri in
			// EXTRA_STREAM.
			IMAGE_INTENTS.get(i).accept("content://pictures/shot.png");
			Intent intent = started();
			assertEquals(Intent.ACTION_SEND, intent.getAction());
			assertEquals("image/*", intent.getType());
			assertEquals(PACKAGES[i], intent.getPackage());
			assertEquals(Uri.parse("content://pictures/shot.png"), intent.getParcelableExtra(Intent.EXTRA_STREAM));
		}
	}

	@Test public void inviteTextGoesToEachMessenger() throws Exception
	{
		game();
		for (int i = 0; i < PACKAGES.length; i++)
		{
			STRING_INTENTS.get(i).accept("42");
			Intent intent = started();
			assertEquals(Intent.ACTION_SEND, intent.getAction());
			assertEquals("text/plain", intent.getType());
			assertEquals(PACKAGES[i], intent.getPackage());
			assertTrue(intent.getStringExtra(Intent.EXTRA_TEXT).startsWith(invite("42")));
		}
	}

	@Test public void missingMessengerShowsItsToastAndStartsNothing() throws Exception
	{
		game();
		// With this check on, starting an activity that no installed app resolves fails, and none
		// of these packages is registered, so every call takes the missing-app branch.
		shadowOf(app).checkActivities(true);
		for (int i = 0; i < PACKAGES.length; i++)
		{
			for (Consumer<String> share : List.of(IMAGE_INTENTS.get(i), STRING_INTENTS.get(i)))
			{
				// The toast is cleared first, so the assertion sees only this call's toast.
				ShadowToast.reset();
				share.accept("42");
				assertEquals(APPS[i] + " 앱이 없습니다.", ShadowToast.getTextOfLatestToast());
				assertNull(started());
			}
		}
	}

	@Test public void chooserListsEachTextAppOnce() throws Exception
	{
		game();
		for (String textApp : new String[] {"com.whatsapp", "org.example.notes"})
		{
			// Two activities are registered that accept ACTION_SEND of text/plain, one under a
			// listed messenger package and one under an unrelated package.
			ComponentName share = new ComponentName(textApp, textApp + ".Share");
			IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
			filter.addDataType("text/plain");
			shadowOf(app.getPackageManager()).addActivityIfNotPresent(share);
			shadowOf(app.getPackageManager()).addIntentFilterForActivity(share, filter);
		}
		MainActivity.EtcStringIntent("42");
		Intent chooser = started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser's main target in EXTRA_INTENT together with EXTRA_INITIAL_INTENTS forms the
		// full list of choices; two choices with two distinct packages means each app is listed
		// exactly once.
		List<Intent> choices = new ArrayList<>(List.of((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)));
		for (Parcelable more : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))
		{
			choices.add((Intent) more);
		}
		Set<String> packages = new HashSet<>();
		for (Intent choice : choices)
		{
			packages.add(choice.getPackage());
			assertTrue(choice.getStringExtra(Intent.EXTRA_TEXT).startsWith(invite("42")));
		}
		assertEquals(2, choices.size());
		assertEquals(Set.of("com.whatsapp", "org.example.notes"), packages);
	}

	@Test public void chooserWithoutTextAppStartsNothing() throws Exception
	{
		game();
		MainActivity.EtcStringIntent("42");
		assertNull(started());
	}

	@Test public void clipboardCopiesAndReadsBack() throws Exception
	{
		game();
		MainActivity.SetTextClipBoard("room 42");
		assertEquals("Clipboard 복사성공", ShadowToast.getTextOfLatestToast());
		assertEquals("room 42", MainActivity.GetTextClipBoard());
	}

	@Test public void emptyClipboardGivesEmptyTextAndToast() throws Exception
	{
		game();
		// An empty clipboard gives "" rather than null.
		assertEquals("", MainActivity.GetTextClipBoard());
		assertEquals("Clipboard 내용없음", ShadowToast.getTextOfLatestToast());
	}

	@Test public void connectionNoticesShowTheirToasts() throws Exception
	{
		game();
		MainActivity.ConnectSuccess();
		assertEquals("서버와 접속이 성공했습니다. 환영합니다.", ShadowToast.getTextOfLatestToast());
		MainActivity.ConnectError();
		assertEquals("서버와의 접속이 끊어졌거나 서버점검중입니다.", ShadowToast.getTextOfLatestToast());
	}

	@Test public void logReportIsPostedAsUtf8Form() throws Exception
	{
		game();
		CompletableFuture<String> received = new CompletableFuture<>();
		// Port 0 lets the system pick a free port; the handler completes the future on the
		// server's thread, and the 10-second timeout on get makes the test fail if no request
		// arrives.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/log", exchange -> {
			String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// A length of -1 sends the response with no body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
			received.complete(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type") + " " + form);
		});
		server.start();
		try
		{
			MainActivity.SetUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/log");
			MainActivity.HttpPost("ad-1", "start", "성공 ok", "1.2");
			// The whole line is decoded, including the header, so the Korean text and the encoded
			// space can be compared in plain form.
			String request = URLDecoder.decode(received.get(10, TimeUnit.SECONDS), StandardCharsets.UTF_8);
			assertEquals("POST application/x-www-form-urlencoded; charset=UTF-8 googleadid=ad-1&section=start&logData=성공 ok&appVersion=1.2", request);
		}
		finally
		{
			server.stop(0);
		}
	}

	/** Opens https URLs on a local page that stands in for the store page; installed once per JVM. */
	static void serveStorePage() throws IOException
	{
		// The URL stream handler factory can be set only once per JVM, so a second call must
		// return early.
		if (storePort != 0)
		{
			return;
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/store/apps/details", exchange -> {
			byte[] page = storePage.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
			exchange.sendResponseHeaders(200, page.length);
			try (OutputStream body = exchange.getResponseBody())
			{
				body.write(page);
			}
		});
		server.start();
		storePort = server.getAddress().getPort();
		// This property keeps jsoup on java.net.URL connections, where the handler installed below
		// can redirect them.
		System.setProperty("jsoup.useHttpClient", "false");
		URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler()
		{
			@Override protected URLConnection openConnection(URL url) throws IOException
			{
				// getFile keeps the path and query but changes the scheme, host and port, so a
				// request for /store/apps/details?id=… reaches the context created above.
				return new URL("http", "127.0.0.1", storePort, url.getFile()).openConnection();
			}
		});
	}

	@Test public void updateCheckReadsStoreVersionAndOpensStore() throws Exception
	{
		game();
		serveStorePage();
		storePage = "<html><body><div itemprop=\"softwareVersion\"> 2.0.5 <b>new</b></div></body></html>";
		// The expected value shows that only the element's own text is read and trimmed; the
		// nested bold text is left out.
		assertEquals("2.0.5", MainActivity.GetVersion());
		storePage = "<html><body><div>2.0.5</div></body></html>";
		// A page without the softwareVersion element gives null, and no toast is shown.
		assertNull(MainActivity.GetVersion());
		assertNull(ShadowToast.getLatestToast());
		MainActivity.StartUpdate();
		Intent store = started();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.telsanix.imai.game", store.getDataString());
	}

	@Test public void updateCheckOfflineGivesNullAndToast() throws Exception
	{
		game();
		// With no active network, the offline branch returns null before any request is made.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertNull(MainActivity.GetVersion());
		assertEquals("인터넷이 연결되어 있지 않습니다.", ShadowToast.getTextOfLatestToast());
	}
}
