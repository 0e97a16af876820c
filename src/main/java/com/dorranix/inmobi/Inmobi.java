/*
 * Fetches an ad from a remote server at most once every five minutes. When
 * SystemSetting.sInmobiInitTime is recent, it reports success without a request. Otherwise it
 * posts the device's ANDROID_ID, parses the JSON reply, and saves the timestamp and ad fields to
 * shared preferences and ConfigDAO. It then updates SystemSetting.sInmobiAdvert through AdvertDAO
 * and asks AdvertImageCache for the screenshot. getStringFromInputStream reads the reply body, and
 * because the network calls block, getInmobi has to run off the main thread.
 */
package com.dorranix.inmobi;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import com.dorranix.dao.AdvertDAO;
import com.dorranix.dao.ConfigDAO;
import com.dorranix.pojo.Advert;
import com.dorranix.service.LockInitThread;
import com.dorranix.util.AdvertImageCache;
import com.dorranix.util.SystemSetting;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class Inmobi {
	private static final String TAG = LockInitThread.class.getName();

	public static boolean getInmobi(Context mContext) {

		boolean is_success = false;
		Advert advert = SystemSetting.sInmobiAdvert;

		// The window is 5*60*1000 = 300000 ms; the timestamp is set only after a full reply, so
		// failed requests are retried on every call.
		if (System.currentTimeMillis() - SystemSetting.sInmobiInitTime < 5 * 60 * 1000) {
			is_success = true;
			Log.i(TAG, "已经取得INMOBI广告");
		} else {

			Log.i(TAG, "请求INMOBI广告");
			String Url = "http://adserv.example/slock/in";
			String android_id = Settings.Secure.getString(
					mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
			String mData = "id=" + android_id + "&ct=wifi";
			Log.i("id", Url + "?" + mData);
			HttpURLConnection conn = null;
			try {
				URL url = new URL(Url);
				conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("POST");
				// The read timeout is 5 s and the connect timeout is 10 s.
				conn.setReadTimeout(5000);
				conn.setConnectTimeout(10000);
				conn.setDoOutput(true);
				OutputStream out = conn.getOutputStream();
				out.write(mData.getBytes());
				out.flush();
				out.close();
				int state = conn.getResponseCode();
				if (state == 200) {
					String response = getStringFromInputStream(conn
							.getInputStream());
					JSONObject json = new JSONObject(response);
					// A reply with fewer than six keys counts as no ad: the advert's web URL is
					// blanked and saved, and the result stays false.
					if (json.names().length() < 6) {
						advert.setAdvert_weburl("");
						new AdvertDAO(mContext).updateAdvert(advert);
					} else {

						// getString throws JSONException for an absent key; all five fields are
						// read before anything is stored, so a partial reply saves nothing and
						// returns false.
						String screenshotsUrl = json
								.getString("screenshotsUrl");
						Log.i("state", screenshotsUrl);

						if (screenshotsUrl != null) {
							String landingURL = json.getString("landingURL");
							String description = json.getString("description");
							String namespace = json.getString("namespace");
							String contextCode = json.getString("contextCode");

							// Storing the time first makes the next call within five minutes skip
							// the request; the same values go to both preferences and ConfigDAO.
							SystemSetting.sInmobiInitTime = System.currentTimeMillis();
							SharedPreferences.Editor editor = mContext.getSharedPreferences(
									"qiketangconfig", Context.MODE_PRIVATE).edit();
							editor.putLong("sInmobiInitTime",
									SystemSetting.sInmobiInitTime);
							editor.putString("inmobi_screenshotsUrl",
									screenshotsUrl);
							editor.putString("inmobi_landingURL", landingURL);
							editor.putString("inmobi_description", description);
							editor.putString("inmobi_namespace", namespace);
							editor.putString("inmobi_contextCode", contextCode);
							editor.commit();

							ConfigDAO dao = new ConfigDAO(mContext);
							dao.saveValue("inmobi_screenshotsUrl",
									screenshotsUrl);
							dao.saveValue("inmobi_landingURL", landingURL);
							dao.saveValue("inmobi_description", description);
							dao.saveValue("inmobi_namespace", namespace);
							dao.saveValue("inmobi_contextCode", contextCode);

							String st = dao.getValue("inmobi_namespace");

							System.out.println(st);

							is_success = true;

							Log.i(TAG, "从服务器取得INMOBI广告");
							new AdvertDAO(mContext).updateAdvert(advert);

							Log.i(TAG, "保存广告信息");
							// The image load result is only logged; success was already decided by
							// the saved fields.
							if (AdvertImageCache.loadImage(screenshotsUrl)) {
								Log.i(TAG, "获取广告图片");
							}

						} else {
							advert.setAdvert_weburl("");
							new AdvertDAO(mContext).updateAdvert(advert);
						}

					}

				} else {
					Log.i("state", "访问失败" + state);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			finally {
				// Disconnecting in finally releases the connection on every path, including a
				// thrown exception.
				if (conn != null) {
					conn.disconnect();
				}

			}

		}

		return is_success;
	}

	public static String getStringFromInputStream(InputStream is)
			throws IOException {

		// Reads until end of stream into memory in 1 KB chunks and closes the input stream before
		// decoding.
		ByteArrayOutputStream os = new ByteArrayOutputStream();

		byte[] buffer = new byte[1024];
		int len = -1;
		while ((len = is.read(buffer)) != -1) {
			os.write(buffer, 0, len);
		}
		is.close();
		String state = os.toString(); // 按平台默认编码把流中的数据转换成字符串
		os.close();
		return state;
	}
}
