/*
 * Loads an image from an HTTP URL into a view and caches it on disk under
 * SystemSetting.BaseLocalPath/image/, named after the URL's last path segment plus ".qkt". into
 * and intoAndResize record the target view and imageType in fields. They then either decode the
 * cached file right away or start ImageAsyncTask, whose onPostExecute reads the same fields to
 * place the downloaded bitmap. One instance therefore serves one load at a time: a second call
 * before the task finishes changes the view it fills. intoAndResize also sets the view height so
 * the image keeps its aspect ratio at the given width.
 */
package com.dorranix.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dorranix.util.SystemSetting;
import com.dorranix.widget.CircleImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 使用HTTP get请求异步加载图片，图片请求Url缓存在机身磁盘
 * 
 * 
 */
public class HttpImageCache {
	public static String TAG = "HttpImageCashe";
	private Context mContext;
	private String imageUrl;
	/**
	 * Set only by intoAndResize; it picks the background branch when the cached file exists.
	 */
	private boolean isBackground = false;
	private View mView;
	/**
	 * Non-zero only after intoAndResize starts a download; it tells onPostExecute to resize the
	 * view.
	 */
	private int mViewWidth = 0;
	private ImageView mImageview;
	String localfileName;
	private CircleImageView mCircleImageView;
	/**
	 * 1 is a plain ImageView, 2 is the background of any other view and 3 is a CircleImageView;
	 * onPostExecute branches on it.
	 */
	private int imageType = 0;

	public HttpImageCache(Context context, String urlPath) {
		super();
		this.mContext = context;
		this.imageUrl = urlPath;
	}

	/**
	 * 装载图片到view（ImageView、CircleImageView或背景）
	 * 
	 * @param view
	 */

	public void into(View view) {
		// Classes are compared exactly, so an ImageView subclass other than CircleImageView falls
		// into the background case (type 2).
		if (view.getClass().equals(CircleImageView.class)) {
			mCircleImageView = (CircleImageView) view;
			imageType = 3;
		} else if (view.getClass().equals(ImageView.class)) {
			mImageview = (ImageView) view;
			imageType = 1;
		} else {
			imageType = 2;
			mView = view;
		}
		// When the URL lacks "/" or "http", localfileName is null, and ImageAsyncTask then
		// downloads nothing.
		localfileName = convertUrlToFileName(imageUrl);
		File imagefile = new File(SystemSetting.BaseLocalPath + "/image/"
				+ localfileName + ".qkt");
		if (imagefile.exists()) { // 如果图片存在本地缓存目录，则不去服务器下载
			if (imageType == 2) {
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inJustDecodeBounds = false;
				// RGB_565 stores 2 bytes per pixel instead of 4 and has no alpha channel, which
				// halves the bitmap's memory.
				opt.inPreferredConfig = Bitmap.Config.RGB_565;
				opt.inDither = true;
				Bitmap bitmap = BitmapFactory.decodeFile(SystemSetting.BaseLocalPath
						+ "/image/" + localfileName + ".qkt", opt);
				if (bitmap != null) {
					mView.setBackgroundDrawable(new BitmapDrawable(bitmap));
				}
			} else if (imageType == 1) {

				// 加载内存
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inPurgeable = true;
				opt.inPreferredConfig = Bitmap.Config.RGB_565;
				opt.inInputShareable = true;
				Bitmap bitmap = BitmapFactory.decodeFile(SystemSetting.BaseLocalPath
						+ "/image/" + localfileName + ".qkt");
				if (bitmap != null) {
					mImageview.setImageBitmap(bitmap);
				} else {
					mImageview.setImageBitmap(null);
				}

			} else if (imageType == 3) {

				Bitmap bitmap = BitmapFactory.decodeFile(SystemSetting.BaseLocalPath
						+ "/image/" + localfileName + ".qkt");
				if (bitmap != null) {
					mCircleImageView.setImageBitmap(bitmap);
				} else {
					mCircleImageView.setImageBitmap(null);
				}

			}

		} else { // 否则。从服务器下载图片
			ImageAsyncTask loadimage = new ImageAsyncTask();
			// The task takes no arguments; it reads imageUrl and localfileName from the enclosing
			// instance.
			String[] params = {};
			loadimage.execute(params);
		}

	}

	/**
	 * 装载图片到view，并按给定宽度等比调整高度
	 * 
	 * @param view
	 * @param width
	 */

	public void intoAndResize(View view, int width) {

		if (view.getClass().equals(ImageView.class)) {
			mImageview = (ImageView) view;
			imageType = 1;
		} else {
			this.isBackground = true;
			mView = view;
			imageType = 2;

		}
		localfileName = convertUrlToFileName(imageUrl);

		File imagefile = new File(SystemSetting.BaseLocalPath + "/image/"
				+ localfileName + ".qkt");
		if (imagefile.exists()) { // 如果图片存在本地缓存目录，则不去服务器下载

			if (isBackground) { // 区别是ImageView还是view背景视图
				// 加载内存
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inJustDecodeBounds = false;
				opt.inPreferredConfig = null;
				opt.inDither = false;
				// A sample size of 2 keeps every second pixel on each axis, so an 800x600 file
				// decodes to 400x300 and uses a quarter of the memory, while the aspect ratio is
				// kept.
				opt.inSampleSize = 2; // 缩小加载
				Bitmap bitmap = BitmapFactory.decodeFile(SystemSetting.BaseLocalPath
						+ "/image/" + localfileName + ".qkt", opt);

				if (bitmap != null) {
					mView.setBackgroundDrawable(new BitmapDrawable(bitmap));

					// 重新设置view的高度
					ViewGroup.LayoutParams lp = mView.getLayoutParams();
					// Multiplying before dividing keeps integer precision: a 400x300 bitmap at
					// width 720 gives 300*720/400 = 540.
					lp.height = (int) (bitmap.getHeight() * width / bitmap
							.getWidth());

					mView.setLayoutParams(lp);
				}

			} else {

				// 加载内存
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inJustDecodeBounds = true;
				opt.inPreferredConfig = null;
				opt.inDither = false;
				opt.inSampleSize = 2; // 缩小加载
				Bitmap bitmap = BitmapFactory.decodeFile(SystemSetting.BaseLocalPath
						+ "/image/" + localfileName + ".qkt");

				if (bitmap != null) {
					mImageview.setImageBitmap(bitmap);

					// 重新设置view的高度
					ViewGroup.LayoutParams lp = mImageview.getLayoutParams();
					lp.height = (int) (bitmap.getHeight() * width / bitmap
							.getWidth());

					mImageview.setLayoutParams(lp);
				} else {
					mImageview.setImageBitmap(null);
				}

			}

		} else { // 否则。从服务器下载图片
			// The width is kept so that onPostExecute can apply the same height rule once the
			// download ends.
			mViewWidth = width;
			ImageAsyncTask loadimage = new ImageAsyncTask();
			String[] params = {};
			loadimage.execute(params);
		}

	}

	private class ImageAsyncTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {

			if (localfileName != null) {
				try {
					String urlPath = imageUrl;
					Log.d("urlPath", urlPath);
					URL url = new URL(urlPath);
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					// Only status 200 is accepted; any other status throws and is caught below, so
					// null is returned and onPostExecute leaves the view unchanged.
					conn.setConnectTimeout(6 * 1000);

					if (conn.getResponseCode() == 200) {
						InputStream inSream = conn.getInputStream();
						readAsFile(inSream,
								new File(SystemSetting.BaseLocalPath + "/image/"
										+ localfileName + ".qkt"));
						return SystemSetting.BaseLocalPath + "/image/" + localfileName
								+ ".qkt";
					} else {
						throw new RuntimeException("请求url失败" + url);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			return null;
		}

		/**
		 * 从流中读取字节并写入文件
		 * 
		 * @param inSream
		 * @param file
		 * @throws Exception
		 */
		private void readAsFile(InputStream inSream, File file)
				throws Exception {
			// The bytes go to a ".tmp" file and are renamed when complete, so the exists() check
			// in into never finds a partly written ".qkt" file.
			File tmpFile = new File(file.getPath() + ".tmp");
			FileOutputStream outStream = null;
			try {
				outStream = new FileOutputStream(tmpFile);
				byte[] buffer = new byte[1024];
				int len = -1;
				while ((len = inSream.read(buffer)) != -1) {
					outStream.write(buffer, 0, len);
				}
				// The stream is closed before the rename so that all data is on disk, then set to
				// null so that finally does not close it twice.
				outStream.close();
				outStream = null;
				if (!tmpFile.renameTo(file)) {
					throw new IOException("rename failed: " + tmpFile);
				}
			} finally {
				if (outStream != null) {
					outStream.close();
				}
				inSream.close();
			}
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null) {

				// This decode serves only the height calculation; each view receives its own
				// decode of the same file.
				Bitmap bitmap = BitmapFactory.decodeFile(result);
				if (imageType == 2) {
					mView.setBackgroundDrawable(new BitmapDrawable(BitmapFactory
							.decodeFile(result)));
					if (mViewWidth != 0 && bitmap != null) {
						ViewGroup.LayoutParams lp = mView.getLayoutParams();
						// For example, mViewWidth 720 and a 400x300 bitmap give 720*300/400 = 540.
						lp.height = (int) (mViewWidth * bitmap.getHeight() / bitmap
								.getWidth());
						mView.setLayoutParams(lp);
					}

				} else if (imageType == 1) {
					mImageview
							.setImageBitmap(BitmapFactory.decodeFile(result));
					if (mViewWidth != 0 && bitmap != null) {
						ViewGroup.LayoutParams lp = mImageview
								.getLayoutParams();
						lp.height = (int) (mViewWidth * bitmap.getHeight() / bitmap
								.getWidth());
						mImageview.setLayoutParams(lp);
					}
				} else if (imageType == 3) {
					mCircleImageView.setImageBitmap(BitmapFactory.decodeFile(result));
				}
			}

		}

	}

	/**
	 * 根据图像的url路径获取本地缓存的文件名
	 * 
	 * @param urlPath
	 * @return
	 */
	private String convertUrlToFileName(String urlPath) {
		// Everything after the last "/" becomes the name, so a URL ending in "/img/p1.jpg" maps to
		// "p1.jpg"; two URLs sharing that last segment share one cache file.
		if (urlPath.contains("/") && urlPath.contains("http")) {
			return urlPath.substring(urlPath.lastIndexOf("/") + 1,
					urlPath.length());
		} else {
			return null;
		}
	}
}
