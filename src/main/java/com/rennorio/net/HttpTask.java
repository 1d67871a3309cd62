/*
 * Runs one HTTP request off the UI thread and hands the result to a listener on the UI thread.
 * doInBackground picks a GET, a JSON POST or a file upload from the number of arguments given to
 * execute. Each request builds a fresh client, shares the static cookie store and decodes the body
 * through GzipResponseHandler. unpackageData then classifies the body. Failures are not thrown:
 * each becomes a RequestResult with success false and an ErrorType. When a Context is given, a
 * progress dialog that cannot be cancelled shows from onPreExecute until the result is delivered
 * or cancel() is called.
 */
package com.rennorio.net;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.valledex.consumerapp.R;
import com.valledex.sqlite.BaseResponse;
import com.rennorio.Const;
import com.rennorio.Utils;
import com.rennorio.ui.SLProgressDialog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.UnsupportedCharsetException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Vector;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;

public class HttpTask extends AsyncTask<Object, Integer, RequestResult> {
	/**
	 * Shared by every task in the process. A request attaches it only once it holds cookies, and a
	 * request that finds it empty afterwards replaces it with its client's store. Cookies set by
	 * one response are then sent on later requests.
	 */
	public static BasicCookieStore cookieStore = new BasicCookieStore();

	private HttpTaskListener listener;
	private Context mContext;
	private NetEvent event;
	/**
	 * Created only when a Context is supplied; each dialog helper checks it for null, so a task
	 * without a context runs with no UI.
	 */
	private SLProgressDialog mProgressDialog;
	protected String TAG = this.getClass().getSimpleName();
	private String url;
	private String param;
	private Object mTag;

	public HttpTask(HttpTaskListener listener, Context context) {
		this.listener = listener;
		mContext = context;
		if (context != null) {
			mProgressDialog=new SLProgressDialog(context);
			mProgressDialog.setCancelable(false);
		}
	}

	public HttpTask(HttpTaskListener listener) {
		this(listener, null);
	}

	public SLProgressDialog getProgressDialog() {
		return mProgressDialog;
	}

	public void setTag(Object mTag){
		this.mTag=mTag;
	}

	public Object getTag(){
		return this.mTag;
	}

	public NetEvent getEvent() {
		return event;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		showProgress();
	}

	@Override
	protected RequestResult doInBackground(Object... params) {
		RequestResult result;
		// Argument layouts: (url, event) runs a GET; (url, json, event) runs a POST; (url, event,
		// stream, length, suffix) runs an upload. The event sits in a different position for POST
		// than for upload. Any other count of four or more is treated as the three-argument POST.
		// A wrong type in any slot throws ClassCastException, which is caught below, so the task
		// returns null and no listener is called.
		try {
			if (params.length < 2) {
				// 调用出错
				Log.e(TAG, "参数错误！");
				result = null;
			} else if (params.length == 2) {
				// get调用
				url = (String) params[0];
				event = (NetEvent) params[1];
				result = doGet();
			} else if (params.length == 3) {
				// 普通json数据的post调用
				url = (String) params[0];
				event = (NetEvent) params[2];
				param = (String) params[1];
				result = doPost(param);
			} else if (params.length == 5) {
				// 上传文件的post调用
				url = (String) params[0];
				event = (NetEvent) params[1];
				InputStream is = (InputStream) params[2];
				// The length must be boxed as a Long; an Integer fails the cast and ends in a null
				// result.
				long length = (Long) params[3];
				String suffix = (String) params[4];
				result = doUpload(is, length, suffix);
			} else {
				// 普通json数据的post调用
				url = (String) params[0];
				event = (NetEvent) params[2];
				param = (String) params[1];
				result = doPost(param);
			}
		} catch (ClassCastException e) {
			Log.e(TAG, "参数错误");
			result = null;
		}
		return result;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		// Only the first value is used, shown as the dialog title, e.g. 42 becomes "42%".
		updateProcess(values[0]);
	}

	@Override
	protected void onPostExecute(RequestResult result) {
		super.onPostExecute(result);
		// A cancelled task never reaches the listener.
		if(!isCancelled()){
			if (result != null && listener != null) {
				try {
					if (result.success) {
						listener.onRequestSuccess(result);
					} else {
						listener.onRequestFailer(result);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if (mContext != null) {
						Toast.makeText(mContext, R.string.error_json_parse, Toast.LENGTH_LONG).show();
					}
				}
			}
			dismissProgress();
		}
	}

	/**
	 * Dismisses the dialog before cancelling, since a cancelled task skips the dismissal in
	 * onPostExecute. cancel(true) also interrupts the background thread.
	 */
	public void cancel(){
		dismissProgress();
		cancel(true);
	} 

	/**
	 * Sends the JSON string as a UTF-8 body, with 15-second connect and read timeouts and a
	 * request for gzip. Every failure is mapped to an ErrorType instead of being thrown.
	 */
	private RequestResult doPost(String params) {
		// 请求参数可能含有密码，不写入日志
		Log.w(TAG, "------------post   request----------\n" + url);
		long start = System.currentTimeMillis();
		RequestResult result = new RequestResult(this);
		result.event = event;
		BasicHttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 15000); // 设置连接超时和读取超时
		HttpConnectionParams.setSoTimeout(httpParams, 15000);
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
		HttpPost postMethod = new HttpPost(url);
		postMethod.addHeader("Accept-Encoding", "gzip, deflate");
		StringEntity stringEntity;
		try {
			stringEntity = new StringEntity(param, "UTF-8");
		} catch (UnsupportedCharsetException e1) {
			e1.printStackTrace();
			result.success = false;
			result.error = ErrorType.UnsupportedEncodingError;
			return result;
		}
		postMethod.setEntity(stringEntity);
		try {
			// Shared cookies are attached only when some exist; otherwise the client keeps its own
			// fresh store, which may be adopted below.
			if (!cookieStore.getCookies().isEmpty()) {
				httpClient.setCookieStore(cookieStore);
			}
			GzipResponseHandler responseHandler = new GzipResponseHandler();
			String resultString = httpClient.execute(postMethod, responseHandler);
			result = unpackageData(result, resultString);

			if (cookieStore.getCookies().isEmpty()) {
				// The cast holds because DefaultHttpClient creates a BasicCookieStore by default.
				cookieStore = (BasicCookieStore) httpClient.getCookieStore();
			}

			long end = System.currentTimeMillis();
			Log.w(TAG, "*************response***********   cost time:" + (end - start) + "ms \n" + resultString);
		} catch (ClientProtocolException e) {
			result.success = false;
			result.error = ErrorType.ClientProtocolError;
		} catch (IOException e) {
			e.printStackTrace();
			result.success = false;
			if (e instanceof ConnectException) {
				// 无法与服务端建立连接
				result.error = ErrorType.ConnectError;
			} else if (e instanceof ConnectTimeoutException) {
				// 建立连接超时
				result.error = ErrorType.ConnectTimeoutError;
			} else if (e instanceof SocketTimeoutException) {
				// 读取数据超时
				result.error = ErrorType.SocketTimeoutError;
			} else if (e instanceof UnknownHostException) {
				result.error = ErrorType.UnknownHostError;
			} else {
				// Any other IOException, including a failed gzip decode inside the handler,
				// becomes OtherIOError.
				result.error = ErrorType.OtherIOError;
			}
		} finally {
			// Abort and shutdown run on every path, success included; each call builds its own
			// client, so no connection is pooled across requests.
			postMethod.abort();
			httpClient.getConnectionManager().shutdown();
		}
		return result;

	}

	/**
	 * Same flow as doPost but with no body, a shorter 10-second connect timeout and no
	 * Accept-Encoding header. The handler decompresses only if the server sends gzip anyway.
	 */
	private RequestResult doGet() {
		Log.w(TAG, "------------get  request----------\n" + url);
		long start = System.currentTimeMillis();
		RequestResult result = new RequestResult(this);
		result.event = event;
		BasicHttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 10000); // 设置连接超时和读取超时
		HttpConnectionParams.setSoTimeout(httpParams, 15000);
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
		HttpGet getMethod = new HttpGet(url);
		try {
			if (!cookieStore.getCookies().isEmpty()) {
				httpClient.setCookieStore(cookieStore);
			}
			GzipResponseHandler responseHandler = new GzipResponseHandler();
			String resultString = httpClient.execute(getMethod, responseHandler);
			result = unpackageData(result, resultString);
			
			if (cookieStore.getCookies().isEmpty()) {
				cookieStore = (BasicCookieStore) httpClient.getCookieStore();
			}
			long end = System.currentTimeMillis();
			Log.w(TAG, "*************response***********   cost time:" + (end - start) + "ms \n" + resultString);
		} catch (ClientProtocolException e) {
			result.success = false;
			result.error = ErrorType.ClientProtocolError;
		} catch (IOException e) {
			e.printStackTrace();
			result.success = false;
			if (e instanceof ConnectException) {
				// 无法与服务端建立连接
				result.error = ErrorType.ConnectError;
			} else if (e instanceof ConnectTimeoutException) {
				// 建立连接超时
				result.error = ErrorType.ConnectTimeoutError;
			} else if (e instanceof SocketTimeoutException) {
				// 读取数据超时
				result.error = ErrorType.SocketTimeoutError;
			} else if (e instanceof UnknownHostException) {
				result.error = ErrorType.UnknownHostError;
			} else {
				result.error = ErrorType.OtherIOError;
			}
		} finally {
			getMethod.abort();
			httpClient.getConnectionManager().shutdown();

		}
		return result;
	}

	private RequestResult doUpload(InputStream is, long length, String suffix) {
		Log.w(TAG, "------------upload   request----------\n" + url + "\ndata length:" + length);
		long start = System.currentTimeMillis();
		RequestResult result = new RequestResult(this);
		result.event = event;
		BasicHttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 15000); // 设置连接超时和读取超时
		HttpConnectionParams.setSoTimeout(httpParams, 15000);
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
		HttpPost postMethod = new HttpPost(url);
		postMethod.addHeader("Accept-Encoding", "gzip, deflate");
		// Upload body order: the 8-byte encoded length, then the suffix in its 20-byte block, then
		// the data stream.
		ByteArrayInputStream bis = new ByteArrayInputStream(Utils.long2bytes(length));
		ByteArrayInputStream sfis = new ByteArrayInputStream(Utils.strIn20byte(suffix));
		Vector<InputStream> vector = new Vector<InputStream>();
		vector.add(bis);
		vector.add(sfis);
		vector.add(is);
		SequenceInputStream sis = new SequenceInputStream(vector.elements());
		BufferedHttpEntity buffEntity = null;
		try {
			// The declared length adds the 8-byte and 20-byte blocks to the data, e.g. 1000 bytes
			// gives 1028. InputStreamEntity cannot be repeated, so BufferedHttpEntity copies the
			// whole sequence into memory. A large file can therefore raise OutOfMemoryError, which
			// is reported as its own error.
			buffEntity = new BufferedHttpEntity(new InputStreamEntity(sis, length + 8 + 20));// cache
																						// entity
		} catch (IOException e1) {
			// An IOException while buffering leaves buffEntity null, which is reported as
			// ClientIOError below.
			e1.printStackTrace();
		} catch (OutOfMemoryError e2) {
			e2.printStackTrace();
			result.success = false;
			result.error = ErrorType.OutOfMemoryError;
			return result;
		} finally {
			// Buffering failed and the method returns below: closing the sequence closes the
			// caller's stream too, as the request's finally does.
			if (buffEntity == null) {
				try {
					sis.close();
				} catch (Exception e) {
				}
			}
		}
		if (buffEntity == null) {
			result.success = false;
			result.error = ErrorType.ClientIOError;
			return result;
		}
		postMethod.setEntity(buffEntity);
		try {
			if (!cookieStore.getCookies().isEmpty()) {
				httpClient.setCookieStore(cookieStore);
			}
			GzipResponseHandler responseHandler = new GzipResponseHandler();
			String resultString = httpClient.execute(postMethod, responseHandler);
			result = unpackageData(result, resultString);

			if (cookieStore.getCookies().isEmpty()) {
				cookieStore = (BasicCookieStore) httpClient.getCookieStore();
			}

			long end = System.currentTimeMillis();
			Log.w(TAG, "*************response***********   cost time:" + (end - start) + "ms \n" + resultString);
		} catch (ClientProtocolException e) {
			result.success = false;
			result.error = ErrorType.ClientProtocolError;
		} catch (IOException e) {
			e.printStackTrace();
			result.success = false;
			if (e instanceof ConnectException) {
				// 无法与服务端建立连接
				result.error = ErrorType.ConnectError;
			} else if (e instanceof ConnectTimeoutException) {
				// 建立连接超时
				result.error = ErrorType.ConnectTimeoutError;
			} else if (e instanceof SocketTimeoutException) {
				// 读取数据超时
				result.error = ErrorType.SocketTimeoutError;
			} else if (e instanceof UnknownHostException) {
				result.error = ErrorType.UnknownHostError;
			} else {
				result.error = ErrorType.OtherIOError;
			}
		} finally {
			// The caller's stream is closed on every exit once buffering has succeeded, so callers
			// must not reuse it after execute.
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
			try {
				bis.close();
			} catch (Exception e) {
			}

			try {
				sis.close();
			} catch (Exception e) {
			}
			postMethod.abort();
			httpClient.getConnectionManager().shutdown();
		}
		return result;

	}

	/**
	 * A null or empty body gives EmptyReponseError. The text is stored before parsing, so a format
	 * failure still carries it. A null from Const.fromJson is DataFormatError. Only a result code
	 * of 0 succeeds. Integer.MIN_VALUE maps to DataFormatError, and any other code, e.g. 3, maps
	 * to ServiceLogicError.
	 */
	private RequestResult unpackageData(RequestResult result, String s) {
		if (s == null || s.equals("")) {
			result.success = false;
			result.error = ErrorType.EmptyReponseError;
			return result;
		}
		result.responseString = s;
		BaseResponse response = Const.fromJson(s, BaseResponse.class);
		if (response == null) {
			result.success = false;
			result.error = ErrorType.DataFormatError;
			return result;
		}
		if (response.result == 0) {
			result.success = true;
		} else {
			result.success = false;
			result.error = response.result == Integer.MIN_VALUE ? ErrorType.DataFormatError : ErrorType.ServiceLogicError;
		}
		return result;
	}

	private void showProgress() {
		if (mProgressDialog != null) {
			mProgressDialog.show();
		}
	}

	private void updateProcess(int progress) {
		if (mProgressDialog != null) {
			mProgressDialog.setTitle(progress + "%");
		}
	}

	private void dismissProgress() {
		// Reached from both cancel() and onPostExecute; the isShowing check makes a second call do
		// nothing.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Both callbacks run on the UI thread and may throw JSONException, which onPostExecute
	 * catches.
	 */
	public interface HttpTaskListener {
		public void onRequestSuccess(RequestResult result) throws JSONException;

		public void onRequestFailer(RequestResult result) throws JSONException;
	}
}
