/*
 * Runs a server lookup on a background thread and hands the result to a handler on the UI thread.
 * The first parameter picks AdvertServer or ComApiServer, and the handler must be set before
 * execute().
 */
package com.dorranix.http;

import android.os.AsyncTask;

import com.dorranix.util.AdvertServer;
import com.dorranix.util.ComApiServer;

public class AsyncSocketClient extends AsyncTask<String, Integer, String> {

	HttpResponseHandler responseHanler;

	@Override
	protected String doInBackground(String... param) {
		String response = null;
		// Replies of "-1" or "-2" become null, as does any first parameter other than "advert" or
		// "comapi", so onPostExecute reports them through onFailure with code -1.
		if (param[0].equals("advert")) {
			response = AdvertServer.getInfo(param[1], param);
			if (response.equals("-2") || response.equals("-1")) {
				response=null;
			}
		}else if(param[0].equals("comapi")){
			response = ComApiServer.getInfo(param[1], param);
			if (response.equals("-2") || response.equals("-1")) {
				response=null;
			}
		}
		return response;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
	}

	@Override
	protected void onPostExecute(String result) {
		if (result != null) {
			responseHanler.onSuccess(0, result);
		} else {
			responseHanler.onFailure(-1, null);
		}

	}

	public void setResponseHandler(HttpResponseHandler resuestHandler) {
		this.responseHanler = resuestHandler;
	}

	public interface HttpResponseHandler {
		public void onSuccess(int code, String response);

		public void onFailure(int code, Throwable error);
	}

}
