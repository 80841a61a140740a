/*
 * Runs one GET request against the translation base URL on a background thread while a cancelable
 * progress dialog is shown, then hands the response body to handleMessage on the UI thread.
 * Callers subclass it, override handleMessage to read msg.obj, and pass the query string to
 * execute.
 */
package com.obvivia.xyecdict.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.obvivia.xyecdict.R;

import java.io.IOException;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;

public class NetworkTask extends AsyncTask<Object, Integer, String> implements Handler.Callback {

	public static final String ROOTURL = "http://translate.google.com/translate_a/t?client=webapp";
	
	public static final boolean DEBUG = false;

	private HttpClient client = new HttpClient();
	
	private ProgressDialog pdialog;

	/**
	 * Shows the dialog immediately, so it must be called on the UI thread.
	 */
	public NetworkTask(Activity activity) {
        pdialog = ProgressDialog.show(activity, "", activity
				.getString(R.string.wating));
		pdialog.setCancelable(true);
		pdialog.setCanceledOnTouchOutside(true);

		pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				NetworkTask.this.cancel(true);
				pdialog = null;
			}
		});
	}
	
	@Override
	protected String doInBackground(Object... params) {
		String responseString = null;
		// params[0] is appended as it is, so it must already start with "&" and carry encoded
		// values.
		String url = ROOTURL +params[0].toString();
		try {
			GetMethod gmethod = new GetMethod(url);
			client.getHttpConnectionManager().getParams().setConnectionTimeout(5000);// 设置网络联接超时5s
			gmethod.getParams().setParameter(HttpMethodParams.SO_TIMEOUT, 5000);// 设置网络读取超时5s
			// Zero retries plus 5-second connect and read timeouts limit each request to a single
			// bounded attempt.
			gmethod.getParams().setParameter(HttpMethodParams.RETRY_HANDLER,
					new DefaultHttpMethodRetryHandler(0, false));

			gmethod.addRequestHeader("User-Agent","Mozilla/5.0 (Windows NT 5.1) AppleWebKit/534.30 (KHTML, like Gecko) Chrome/12.0.742.100 Safari/534.30");
			int statusCode = client.executeMethod(gmethod);
			// Only a 200 reply yields a body; other statuses and IOExceptions return null.
			if (statusCode == HttpStatus.SC_OK) {
				byte[] responseBody = gmethod.getResponseBody();
				responseString = new String(responseBody, "utf-8");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return responseString;
	}

	@Override
	protected void onPostExecute(String result) {
		// pdialog is null once the user has cancelled the dialog, so it is dismissed only if it is
		// still set.
		if (pdialog != null) {
			pdialog.dismiss();
		}
		Message msg = new Message();
		msg.what = 1;
		msg.obj = result;
		// handleMessage is called directly rather than through a Handler, with msg.obj null on any
		// failure.
		this.handleMessage(msg);
		super.onPostExecute(result);
	}

	@Override
	public boolean handleMessage(Message msg) {
		// The default ignores the result; subclasses override it to use msg.obj.
		return false;
	}

}
