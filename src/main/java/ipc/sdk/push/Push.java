/*
 * Wraps JPush setup and sends an HTTP POST that links device MACs and names to this app. init,
 * resume and stop forward straight to JPushInterface, and setTags adapts the JPush tag result to
 * PushSetTagsCallback. relateApp first reads the JPush app key and master secret from manifest
 * meta-data into static fields. genPostText then builds a JSON body carrying a random send number
 * and the verification code from genVCode, and relateApp returns the integer "result" from the
 * server's JSON reply. genVCode depends on those static fields, so relateApp must set them before
 * building the body.
 */
package ipc.sdk.push;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Push {
	private final static String TAG = "P2PSDK Push";
	/**
	 * Read once at class load, so setting the system property afterwards does not change PUSH_URL.
	 */
	private final static String PUSH_HOST = System.getProperty("ramili.pushHost", "push.example");
	private final static String PUSH_URL = "http://" + PUSH_HOST + "/relateapp";
	private final static int DEFAULT_TIMEOUT = 10 * 1000;

	/**
	 * Static and written only by relateApp; if a later lookup finds no meta-data, they keep the
	 * values from the last successful read.
	 */
	private static String appKey;
	private static String masterSecret;

	public void init(final Context context) {
		JPushInterface.setDebugMode(false); // 设置开启日志,发布时请关闭日志
		JPushInterface.init(context); // 初始化 JPush
	}

	public void resume(final Context context) {
		JPushInterface.resumePush(context);
	}

	public void stop(final Context context) {
		JPushInterface.stopPush(context);
	}

	public void setTags(Context context, Set<String> tagSet,
			PushSetTagsCallback callback) {
		final PushSetTagsCallback cb = callback;
		// JPush result 0 maps to onSuccess and any other value goes to onFailure; a null callback
		// makes gotResult throw NullPointerException.
		JPushInterface.setTags(context, tagSet, new TagAliasCallback() {
			@Override
			public void gotResult(int result, String alias, Set<String> tags) {
				if (result == 0) {
					cb.onSuccess();
				} else {
					cb.onFailure(result);
				}
			}
		});
	}

	public int relateApp(final Context context, final Map<String, String> macNamePairs) {
		// Stays -1 unless a reply is parsed, so missing meta-data, a network error or a malformed
		// reply all return -1.
		int result = -1;

		try {
			ApplicationInfo appInfo = context.getApplicationContext()
					.getPackageManager()
					.getApplicationInfo(context.getApplicationContext().getPackageName(),
							PackageManager.GET_META_DATA);
			if (appInfo.metaData != null) {
				appKey = appInfo.metaData.getString("JPUSH_APPKEY");
				masterSecret = appInfo.metaData.getString("JPUSH_MASTERSECRECT");
			}
		} catch (NameNotFoundException e) {
			Log.e(TAG, "meta-data error!");
		}

		// Tests the static fields, so values kept from an earlier call let this proceed even if
		// this call's lookup failed.
		if (appKey == null || masterSecret == null) {
			Log.e(TAG, "meta-data error!");
			result = -1;
			return result;
		}
		
		String jsonString = genPostText(macNamePairs);

		DefaultHttpClient soapClient = new DefaultHttpClient();
		HttpParams soapParams = soapClient.getParams();
		soapParams.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,
				DEFAULT_TIMEOUT);
		soapParams.setParameter(CoreConnectionPNames.SO_TIMEOUT, DEFAULT_TIMEOUT);
		// Disabling Expect: 100-continue sends the body at once instead of waiting for an interim
		// server reply.
		soapParams.setBooleanParameter("http.protocol.expect-continue", false);

		HttpPost postOp = new HttpPost(PUSH_URL);
		postOp.addHeader("HOST", PUSH_HOST);
		postOp.addHeader("Content-Type", "text/xml; charset=utf-8");
		postOp.addHeader("Connection", "Close");
		try {
			HttpEntity entity = new StringEntity(jsonString, "UTF-8");
			postOp.setEntity(entity);

			HttpResponse responseOp = soapClient.execute(postOp);
			HttpEntity responseEntity = responseOp.getEntity();
			InputStream responseStream = responseEntity.getContent();

			String response = "";
			BufferedReader r = new BufferedReader(new InputStreamReader(
					responseStream));
			// Lines are joined without their line breaks, which leaves JSON meaning unchanged
			// because raw newlines can only be whitespace between tokens.
			String line = r.readLine();
			while (line != null) {
				response += line;
				line = r.readLine();
			}

			JSONTokener jsonParser = new JSONTokener(response);
			// The cast throws ClassCastException if the reply is not a JSON object, and getInt
			// throws if "result" is absent; both reach the catch and leave result at -1.
			JSONObject jsonObject = (JSONObject) jsonParser.nextValue();
			result = jsonObject.getInt("result");
			r.close();
		} catch (Exception e) {
			Log.e(TAG, "relateApp failed", e);
		} finally {
			// Runs on success and on exception alike, releasing the client's connections.
			soapClient.getConnectionManager().shutdown();
		}

		return result;
	}

	/**
	 * Seeded from the current millisecond, so two calls in the same millisecond return the same
	 * number. The sum can overflow: 2,000,000,000 + 1,000,000,000 wraps to -1,294,967,296, which
	 * is then negated to 1,294,967,296.
	 */
	private int genRandomNumber() {
		Date currentTime = new Date();
		long time = currentTime.getTime();
		Random rand = new Random(time);

		int randNumber = rand.nextInt(Integer.MAX_VALUE)
				+ rand.nextInt(Integer.MAX_VALUE);
		if (randNumber < 0) {
			randNumber *= -1;
		}
		return randNumber;
	}

	/**
	 * Each digest byte is masked with 0xff and printed as two lowercase hex digits, giving 32
	 * characters; if either exception is thrown, the partly built string is returned, empty when
	 * the failure comes first.
	 */
	private String genMD5(final String string) {
		String outputString = "";
		try {
			byte[] bytesOfMsg = string.getBytes("UTF-8");
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] thedigest = md.digest(bytesOfMsg);
			for (int i = 0; i < thedigest.length; i++) {
				outputString = outputString
						+ String.format("%02x", thedigest[i] & 0xff);
			}
		} catch (UnsupportedEncodingException e) {
		} catch (NoSuchAlgorithmException e) {
		}
		return outputString;
	}

	// 校验码 = MD5(appKey + MD5(masterSecret) + sendNo)
	private String genVCode(final String sendNo) {
		String masterMD5 = genMD5(masterSecret);
		return genMD5(appKey + masterMD5 + sendNo);
	}

	/**
	 * Builds the inside of a JSON array: each element is quoted by JSONObject.quote and null
	 * becomes "". For example, {"a", null} gives "a","" once the trailing comma is cut. An empty
	 * array returns an empty string, so the caller's brackets yield [].
	 */
	private String stringArrayToString(final String[] stringArray) {
		String result = "";

		for (int i = 0; i < stringArray.length; ++i) {
			if (stringArray[i] == null) {
				result += "\"\",";
			} else {
				result += JSONObject.quote(stringArray[i]) + ",";
			}
		}

		if (result.length() == 0) {
			return result;
		}
		return result.substring(0, result.length() - 1);
	}

	private String genPostText(final Map<String, String> macNamePairs) {
		String sendNo = "" + genRandomNumber();
		String vcode = genVCode(sendNo);
		
		int mapSize = macNamePairs.size();
		String[] macArray = new String[mapSize];
		String[] nameArray = new String[mapSize];
		int i = 0;
		
		// Keys and values are copied in one pass over the map, so macArray[i] and nameArray[i]
		// stay paired by index.
		for(Entry<String, String> item:macNamePairs.entrySet())
		{
			macArray[i] = item.getKey();
			nameArray[i] = item.getValue();
			++i;
		}
		
		String macs = stringArrayToString(macArray);
		String names = stringArrayToString(nameArray);
		// sendno goes in unquoted as a JSON number, while ver_code and appkey are quoted strings.
		String result = "{\"sendno\":" + sendNo + ",\n\"ver_code\":\"" + vcode
				+ "\",\n\"appkey\":\"" + appKey + "\",\n\"devnos\":[" + macs
				+ "],\n\"devnames\":[" + names + "]\n}";
		return result;
	}
}
