/*
 * Hosts the Unity player and exposes public static entry points for sharing invites and images,
 * clipboard access, server-status toasts, logging posts and store version checks. onCreate stores
 * the instance in m_Activity and raises isUnityActivated, which IntentActivity reads to decide
 * whether to launch this activity. SetUnityContext must supply myContext before any method that
 * shows a toast or reads a system service runs. A link stored in data by IntentActivity reaches
 * Unity once, through StartAuto, and all messages to Unity go to the object named Socket. Network
 * work runs in two AsyncTask subclasses.
 */
package com.telsanix.lms;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

public class MainActivity extends UnityPlayerActivity
{
	/**
	 * Set in onCreate and used to start every share, chooser and store intent; while it is null,
	 * the single-app share methods fall into their catch and show the missing-app toast.
	 */
	public static MainActivity m_Activity = null;
	/**
	 * Supplied by SetUnityContext and used for toasts, the package manager, the clipboard and
	 * connectivity services, so it must be set before any of those methods run.
	 */
	public static Context myContext;
	/**
	 * Target address of every SendPost request, set through SetUrl.
	 */
	public static String url;
	private static boolean isHandlerOn = false;

	/**
	 * Set true in onCreate; IntentActivity checks it to choose between just finishing and
	 * launching this activity.
	 */
	public static boolean isUnityActivated = false;
	/**
	 * Link URI written by IntentActivity; StartAuto forwards it to Unity and then clears it, so
	 * each link is delivered at most once.
	 */
	public static String data;

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		m_Activity = this;

		isUnityActivated = true;
	}

	@Override protected void onStop()
	{
		super.onStop();
		Log.d("onStop", "onStop");
	}

	@Override protected void onDestroy()
	{
		super.onDestroy();

		// Tells the Unity Socket object that the app is quitting before quit() shuts the player
		// down.
		UnityPlayer.UnitySendMessage("Socket", "BackPressQuit", "zz");
		mUnityPlayer.quit();
	}

	@Override protected void onPause()
	{
		super.onPause();
	}

	@Override protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Each call creates a Handler on the calling thread's looper, so it must be called from a
	 * thread that has one. It starts a loop that sends UpdateSocketFromHandler to Unity
	 * immediately and then roughly every 1000 ms; a second call starts a second, independent loop.
	 */
	public static void StartHandler()
	{
		final Handler handler = new Handler();

		// Polls the Unity socket every second
		handler.postDelayed(new Runnable()
		{
			@Override public void run()
			{
				Log.d("TAFFY", "HANDLER");
				UnityPlayer.UnitySendMessage("Socket", "UpdateSocketFromHandler", "");

				if (isHandlerOn)
				{
				}
				// Reposting this same runnable after each run is what keeps the loop going with a
				// one-second gap.
				handler.postDelayed(this, 1000);
			}
		}, 0L);
	}

	/**
	 * Sends the stored link to JoinToRoomAutoLaunch and clears it, so a second call without a new
	 * link sends nothing.
	 */
	public static void StartAuto()
	{
		if (data != null)
		{
			UnityPlayer.UnitySendMessage("Socket", "JoinToRoomAutoLaunch", data);
			data = null;
		}
    }

	public static void SetUnityContext(Context _context)
	{
		myContext = _context;
	}

	public static void SetUrl(String _url)
	{
		url = _url;
	}

	/**
	 * Shares one image with a single fixed package: the path string is parsed as a URI and placed
	 * in EXTRA_STREAM with a generic image type. The other image methods below follow the same
	 * pattern and differ only in package and toast text.
	 */
	public static void KakaoTalkImageIntent(String _filepath)
	{
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(_filepath));
		shareIntent.setType("image/*");
		shareIntent.setPackage("com.kakao.talk");
		shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try
		{
			m_Activity.startActivity(shareIntent);
		}
		catch (Exception e)
		{
			// Reached when no activity handles the intent, for example when the package is not
			// installed, or when m_Activity is still null; either way a toast is shown through
			// myContext.
			Toast.makeText(myContext, "카카오톡 앱이 없습니다.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Shares invite text in this order: the room code, then the same code as the room query
	 * parameter of the invite link, then a fixed footer. For _content "ABC12" the text starts with
	 * "ABC12", a blank line, then ".../invite?room=ABC12". The code is inserted as is, without URL
	 * encoding, and every text share below builds this identical text.
	 */
	public static void KakaoTalkStringIntent(String _content)
	{
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_TEXT, _content + "\n" + "\nhttp://invite-service.example/invite?room=" + _content + "\n\n아래 링크를 눌러 친구와 함께하세요!\n\n※ 게임이 없을경우 마켓으로 이동합니다.");
		shareIntent.setType("text/plain");
		shareIntent.setPackage("com.kakao.talk");
		shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try
		{
			m_Activity.startActivity(shareIntent);
		}
		catch (Exception e)
		{
			Toast.makeText(myContext, "카카오톡 앱이 없습니다.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Same image share as above, aimed at a different package with its own missing-app toast.
	 */
	public static void LineImageIntent(String _filepath)
	{
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(_filepath));
		shareIntent.setType("image/*");
		shareIntent.setPackage("jp.naver.line.android");
		shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try
		{
			m_Activity.startActivity(shareIntent);
		}
		catch (Exception e)
		{
			Toast.makeText(myContext, "라인 앱이 없습니다.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Same invite text as the first text share, sent only to this method's package.
	 */
	public static void LineStringIntent(String _content)
	{
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_TEXT, _content + "\n" + "\nhttp://invite-service.example/invite?room=" + _content + "\n\n아래 링크를 눌러 친구와 함께하세요!\n\n※ 게임이 없을경우 마켓으로 이동합니다.");
		shareIntent.setType("text/plain");
		shareIntent.setPackage("jp.naver.line.android");
		shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try
		{
			m_Activity.startActivity(shareIntent);
		}
		catch (Exception e)
		{
			Toast.makeText(myContext, "라인 앱이 없습니다.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Image share for another fixed package; the catch covers a missing app or a null m_Activity.
	 */
	public static void TelegramImageIntent(String _filepath)
	{
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(_filepath));
		shareIntent.setType("image/*");
		shareIntent.setPackage("org.telegram.messenger");
		shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try
		{
			m_Activity.startActivity(shareIntent);
		}
		catch (Exception e)
		{
			Toast.makeText(myContext, "텔레그램 앱이 없습니다.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Invite text share for the same package as the image method above.
	 */
	public static void TelegramStringIntent(String _content)
	{
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_TEXT, _content + "\n" + "\nhttp://invite-service.example/invite?room=" + _content + "\n\n아래 링크를 눌러 친구와 함께하세요!\n\n※ 게임이 없을경우 마켓으로 이동합니다.");
		shareIntent.setType("text/plain");
		shareIntent.setPackage("org.telegram.messenger");
		shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try
		{
			m_Activity.startActivity(shareIntent);
		}
		catch (Exception e)
		{
			Toast.makeText(myContext, "텔레그램 앱이 없습니다.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Image share for another fixed package, with the same failure handling.
	 */
	public static void WhatsAppImageIntent(String _filepath)
	{
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(_filepath));
		shareIntent.setType("image/*");
		shareIntent.setPackage("com.whatsapp");
		shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try
		{
			m_Activity.startActivity(shareIntent);
		}
		catch (Exception e)
		{
			Toast.makeText(myContext, "WhatsApp 앱이 없습니다.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Invite text share for the same package as the image method above.
	 */
	public static void WhatsAppStringIntent(String _content)
	{
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_TEXT, _content + "\n" + "\nhttp://invite-service.example/invite?room=" + _content + "\n\n아래 링크를 눌러 친구와 함께하세요!\n\n※ 게임이 없을경우 마켓으로 이동합니다.");
		shareIntent.setType("text/plain");
		shareIntent.setPackage("com.whatsapp");
		shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try
		{
			m_Activity.startActivity(shareIntent);
		}
		catch (Exception e)
		{
			Toast.makeText(myContext, "WhatsApp 앱이 없습니다.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Image share for another fixed package, with the same failure handling.
	 */
	public static void WeChatImageIntent(String _filepath)
	{
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(_filepath));
		shareIntent.setType("image/*");
		shareIntent.setPackage("com.tencent.mm");
		shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try
		{
			m_Activity.startActivity(shareIntent);
		}
		catch (Exception e)
		{
			Toast.makeText(myContext, "WeChat 앱이 없습니다.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Invite text share for the same package as the image method above.
	 */
	public static void WeChatStringIntent(String _content)
	{
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_TEXT, _content + "\n" + "\nhttp://invite-service.example/invite?room=" + _content + "\n\n아래 링크를 눌러 친구와 함께하세요!\n\n※ 게임이 없을경우 마켓으로 이동합니다.");
		shareIntent.setType("text/plain");
		shareIntent.setPackage("com.tencent.mm");
		shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try
		{
			m_Activity.startActivity(shareIntent);
		}
		catch (Exception e)
		{
			Toast.makeText(myContext, "WeChat 앱이 없습니다.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Image share for the last fixed package, with the same failure handling.
	 */
	public static void KikImageIntent(String _filepath)
	{
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(_filepath));
		shareIntent.setType("image/*");
		shareIntent.setPackage("kik.android");
		shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try
		{
			m_Activity.startActivity(shareIntent);
		}
		catch (Exception e)
		{
			Toast.makeText(myContext, "Kik 앱이 없습니다.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Invite text share for the same package as the image method above.
	 */
	public static void KikStringIntent(String _content)
	{
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_TEXT, _content + "\n" + "\nhttp://invite-service.example/invite?room=" + _content + "\n\n아래 링크를 눌러 친구와 함께하세요!\n\n※ 게임이 없을경우 마켓으로 이동합니다.");
		shareIntent.setType("text/plain");
		shareIntent.setPackage("kik.android");
		shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try
		{
			m_Activity.startActivity(shareIntent);
		}
		catch (Exception e)
		{
			Toast.makeText(myContext, "Kik 앱이 없습니다.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Offers every app that handles plain-text ACTION_SEND. It builds one targeted intent per
	 * resolved activity, each carrying the invite text, and wraps them in a chooser.
	 */
	public static void EtcStringIntent(String _content)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");

		PackageManager pm = myContext.getPackageManager();
		List<ResolveInfo> resInfo = pm.queryIntentActivities(intent, 0);
		// When no handler is found, the method returns without a toast or any other feedback.
		if (!resInfo.isEmpty())
		{
			List<Intent> shareIntentList = new ArrayList<>();
			for (ResolveInfo info : resInfo)
			{
				// Cloning keeps the ACTION_SEND action on each copy, and setPackage pins each copy
				// to one app; two activities from the same package yield two identical entries.
				Intent shareIntent = (Intent) intent.clone();
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, _content + "\n" + "\nhttp://invite-service.example/invite?room=" + _content + "\n\n아래 링크를 눌러 친구와 함께하세요!\n\n※ 게임이 없을경우 마켓으로 이동합니다.");
				shareIntent.setPackage(info.activityInfo.packageName);
				shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				shareIntentList.add(shareIntent);
			}

			// The first intent becomes the chooser's main target and is removed so it is not
			// listed twice. With three handlers, for example, one goes here and two go into
			// EXTRA_INITIAL_INTENTS.
			Intent chooserIntent = Intent.createChooser(shareIntentList.remove(0), "select");
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, shareIntentList.toArray(new Parcelable[] {}));

			// Unlike the single-app methods, this start is not wrapped in a try, so a null
			// m_Activity or a failed start reaches the caller.
			m_Activity.startActivity(chooserIntent);
		}
	}

	/**
	 * Returns the clipboard text, or an empty string plus a toast when there is none, using the
	 * older hasText and getText calls of ClipboardManager.
	 */
	public static String GetTextClipBoard()
	{
		ClipboardManager clipboard = (ClipboardManager) MainActivity.myContext.getSystemService(Context.CLIPBOARD_SERVICE);

		String str = "";
		if (clipboard.hasText())
		{
			Log.e("clipboard", " : " + clipboard.getText().toString());
			str = clipboard.getText().toString();
		}
		else
		{
			Toast.makeText(MainActivity.myContext, "Clipboard 내용없음", Toast.LENGTH_LONG).show();
		}

		return str;
	}

	/**
	 * Stores _content as the primary clip under a fixed label, then reads hasText back to choose
	 * between the success toast and the empty toast.
	 */
	public static void SetTextClipBoard(String _content)
	{
		ClipboardManager clipboard = (ClipboardManager) MainActivity.myContext.getSystemService(Context.CLIPBOARD_SERVICE);

		ClipData clip = ClipData.newPlainText("I'm AI Clip Data", _content);
		clipboard.setPrimaryClip(clip);

		if (clipboard.hasText())
		{
			Toast.makeText(MainActivity.myContext, "Clipboard 복사성공", Toast.LENGTH_LONG).show();
		}
		else
		{
			Toast.makeText(MainActivity.myContext, "Clipboard 내용없음", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only shows a short toast; the log call writes an empty message.
	 */
	public static void ConnectSuccess()
	{
		Log.d("imai", "");
		Toast.makeText(myContext, "서버와 접속이 성공했습니다. 환영합니다.", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Shows the connection-lost toast; like ConnectSuccess, it needs myContext to be set.
	 */
	public static void ConnectError()
	{
		Log.d("imai", "");
		Toast.makeText(myContext, "서버와의 접속이 끊어졌거나 서버점검중입니다.", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Starts a background form POST to url and returns at once; the task's result is not used.
	 */
	public static void HttpPost(String adid, String situation, String result, String version)
	{
		new SendPost().execute(adid, situation, result, version);
	}

	/**
	 * Runs executeClient off the calling thread, with the four arguments in adid, situation,
	 * result, version order.
	 */
	private static class SendPost extends AsyncTask<String, Void, String>
	{
		@Override protected String doInBackground(String... params)
		{
			return executeClient(params[0], params[1], params[2], params[3]);
		}

		@Override protected void onPostExecute(String result)
		{

		}

		/**
		 * Builds four form fields (googleadid, section, logData, appVersion) and posts them UTF-8
		 * encoded to url, with 5000 ms connect and read timeouts, without reading the response. On
		 * success it returns the charset named in the request entity's content type, not anything
		 * the server sent. On ClientProtocolException or IOException it prints the stack trace and
		 * returns null.
		 */
		public String executeClient(String adid, String situation, String result, String version)
		{
			ArrayList<NameValuePair> post = new ArrayList<NameValuePair>();
			post.add(new BasicNameValuePair("googleadid", adid));
			post.add(new BasicNameValuePair("section", situation)); //상황
			post.add(new BasicNameValuePair("logData", result)); //수행결과
			post.add(new BasicNameValuePair("appVersion", version)); //버전

			// HTTP Client 생성
			HttpClient client = new DefaultHttpClient();
			HttpParams params = client.getParams();
			HttpConnectionParams.setConnectionTimeout(params, 5000);
			HttpConnectionParams.setSoTimeout(params, 5000);

			// Post 객체 생성
			HttpPost httpPost = new HttpPost(url);

			// 전송 (예외처리)
			try
			{
				// Post 로 전송할 enitity 객체 생성
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(post, "UTF-8");
				// Post에 entity 셋팅
				httpPost.setEntity(entity);
				// Post 전송
				client.execute(httpPost);
				// 전송한 entity의 character set 반환
				return EntityUtils.getContentCharSet(entity);
			}
			catch (ClientProtocolException e)
			{
			e.printStackTrace();
			}
			catch (IOException e)
			{
			e.printStackTrace();
			}
			finally
			{
				// Shutting down the connection manager in finally releases the connection on both
				// the success and the error paths; each call builds and discards its own client.
				client.getConnectionManager().shutdown();
			}

			return null;
		}

	}

	/* ================ 업데이트 체크 ================ */
	private static class VersionChecker extends AsyncTask<String, String, String>
	{
		/**
		 * Holds the parsed version; it stays null when the fetch fails, because GetVersion creates
		 * a fresh task for every check.
		 */
		String newVersion;

		/**
		 * Fetches the store page with a 30000 ms timeout and returns the own text of the first
		 * element with itemprop=softwareVersion. With no such element, or on IOException, it returns null.
		 */
		@Override protected String doInBackground(String... params)
		{
			try
			{
				Element version =
						Jsoup.connect("https://play.google.com/store/apps/details?id=com.telsanix.imai.game&hl=ko").timeout(30000).userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6").referrer("http://www.google.com").get().select("div[itemprop=softwareVersion]").first();
				// ownText takes only the element's direct text, so text inside child tags is left
				// out.
				newVersion = version == null ? null : version.ownText();
				return newVersion;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			return newVersion;
		}
	}

	/**
	 * Blocks the calling thread until VersionChecker finishes, then returns the store's version
	 * string or null. Without a connected network it shows a toast and returns null without
	 * fetching anything.
	 */
	public static String GetVersion()
	{
		String newVersion = null;
		if (MainActivity.isNetWork())
		{
			VersionChecker versionChecker = new VersionChecker();
			try
			{
				// get() waits for doInBackground; an interruption or a failure inside the task is
				// shown as a toast and leaves the result null.
				newVersion = versionChecker.execute().get();
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
				Toast.makeText(MainActivity.myContext, e.toString(), Toast.LENGTH_SHORT).show();
			}
			catch (ExecutionException e)
			{
				e.printStackTrace();
				Toast.makeText(MainActivity.myContext, e.toString(), Toast.LENGTH_SHORT).show();
			}
		}
		else
		{
			Toast.makeText(MainActivity.myContext, "인터넷이 연결되어 있지 않습니다.", Toast.LENGTH_SHORT).show();
		}
		return newVersion;
	}

	/**
	 * Opens the app's store page with ACTION_VIEW through m_Activity, with no try around the
	 * start.
	 */
	public static void StartUpdate()
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.telsanix.imai.game"));
		m_Activity.startActivity(intent);
	}

	/**
	 * True only when an active network exists and reports itself connected; myContext must already
	 * be set.
	 */
	private static boolean isNetWork()
	{
		ConnectivityManager cm = (ConnectivityManager) MainActivity.myContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();

		return ni != null && ni.isConnected();
	}

	/* ================ 업데이트 체크 ================ */
}
