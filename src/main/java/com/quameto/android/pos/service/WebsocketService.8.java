package com.quameto.android.pos.service;

import android.app.Service;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Binder;
import android.util.Log;

import com.quameto.android.pos.POSApplication;
import com.quameto.android.pos.model.websocket.Auth;
import com.quameto.android.pos.model.websocket.Message;
import com.quameto.android.pos.service.data.WebSocketBeginProgressEvent;
import com.quameto.android.pos.service.data.WebSocketEvent;
import com.quameto.android.pos.service.data.WebSocketKemykoBoxListEvent;
import com.quameto.android.pos.service.data.WebSocketProgressMessageEvent;
import com.quameto.android.pos.service.data.WebSocketStartCompletionEndEvent;
import com.quameto.android.pos.service.data.WebSocketStartCompletionResultEvent;
import com.quameto.android.pos.utils.GenericConfig;
import com.quameto.android.pos.utils.Utils;
import com.quameto.android.pos.webservice.request.OperationRequest;
import com.quameto.android.pos.webservice.response.OperationResponse;
import g2.g0_2;
import g2.l0_2;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.ConnectException;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;

import k2.c_2;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import v1.e_2;
import v1.f_2;

public class WebsocketService extends Service implements StartCompletionCallback<String> {

	private g0_2 ws;
	private static volatile c_2 sEventBus;

	private static Timer timerManage = new Timer();
	Timer timerManage2 = new Timer();
	public static DocumentBuilder dBuilder;

	private String wsusername;
	private String wspass;
	private String current_pin;
	private String current_code;
	private String resultid;
	private String resultpin;
	private boolean mCanceling;

	public static final Executor DUAL_THREAD_EXECUTOR = Executors
			.newFixedThreadPool(2, WebsocketService.sThreadFactory);

	final private l0_2 factory = new l0_2();
	protected volatile boolean mAbort = false;


	public static final e_2 gson = new f_2().c().b();

	public Document parseCompletionResponse(String response) throws Exception {
		ByteArrayInputStream bis = null;
		NodeList nodes;
		boolean result;
		String error="";


		// The whole response is decoded as UTF-8 and parsed with the shared static dBuilder, which
		// must be assigned before this is called.
		bis = new ByteArrayInputStream(response.getBytes("UTF-8"));

			Document doc = dBuilder.parse(bis);
			nodes=doc.getElementsByTagName("*");
			// This second lookup replaces the first, so only the first "out" element's children
			// are read.
			nodes=doc.getElementsByTagName("out");

			if (nodes.getLength()>0){
				nodes = nodes.item(0).getChildNodes();
				for (int i=0;i<nodes.getLength();i++){
					Node node=nodes.item(i);
					if (node.getNodeName().equals("param")){
						NodeList paramnodes = node.getChildNodes();
						String name="";
						String value="";
						for (int ii=0;ii<paramnodes.getLength();ii++){
							Node paramnode = paramnodes.item(ii);
							if (paramnode.getNodeName().equals("name")){
								// Each name and value element must hold text; an empty one has no
								// first child and the parse throws.
								name=paramnode.getFirstChild().getNodeValue();
							}else
							if (paramnode.getNodeName().equals("value")){
								value=paramnode.getFirstChild().getNodeValue();
							}
						}
						if (name.equals("resultCode")){
							result=value.equals("");
						}
						if (name.equals("error")){
							result=value.equals("");
							if (!result){
								if (error.equals("")){
									error+=value;
								}else{
									error+=":"+value;
								}
							}
						}
					}
				}
			}
		// Callers get the parsed document back; the resultCode and error values gathered above are
		// not returned.
		return doc;
	}




	/**
	 * Posts the event on the shared event bus, creating the bus on first use.
	 */
	protected synchronized void postToEventBus(final WebSocketEvent event) {

		if (sEventBus == null) {
			WebsocketService.sEventBus = new c_2();
		}

		// After an abort the event is still posted; only an error is logged.
		if (mAbort) {
			Log.e("EventBus", "tried to post on bus after aborting");
		}
		Log.i("postToEventBus",""+String.valueOf(event.getClass()));

		WebsocketService.sEventBus.s(event.getClass());
		// End and result events also pass the two progress event classes to s before the event
		// itself is posted.
		if (event instanceof WebSocketStartCompletionEndEvent || event instanceof WebSocketStartCompletionResultEvent) {
			WebsocketService.sEventBus.s(WebSocketBeginProgressEvent.class);
			WebsocketService.sEventBus.s(WebSocketProgressMessageEvent.class);
		}
		WebsocketService.sEventBus.m(event);


	}

	public enum ServiceStatus {
		DISCONNECTED
		,CONNECTED
		,AUTH
		,NOBOX
	}

	public interface WebSockerServiceListener {

	}

	/************************************************************************************************************************************************************
	 * RESTART
	 ***********************************************************************************************************************************************************/

	public void resetBox(String operation){
		// Set before anything is sent, so the flag is already raised while the reset goes out.
		mCanceling=true;

		Log.d("WebsocketService","CANCEL START");
		Message r_message = new Message();
		r_message.setType("RESETBOX");
		r_message.setClient("CAJITAclient");
		// The current time in milliseconds serves as the message id.
		r_message.setOid(System.currentTimeMillis());
		Auth r_auth = new Auth();
		r_auth.setCode(current_code);
		r_auth.setPin(current_pin);
		r_message.setAuth(r_auth);
		String r_json=gson.s(r_message);
		Log.d("WebsocketService","CANCEL : "+r_json);

		sendMessage(r_json);

		Log.d("WebsocketService","CANCEL END");

		//Notificar al servidor
		OperationRequest request = new OperationRequest(this, operation, ((POSApplication)this.getApplication()).getState().getUsbDevicesObj().getCode());
		// The server is notified asynchronously after the websocket message; a failure is only
		// logged and nothing is retried.
		getPosClient().operation(request, new Callback<OperationResponse>() {
			@Override
			public void success(OperationResponse response, Response response2) {
				Log.i("Success Sending ok", "" + response2.getStatus());
			}

			@Override
			public void failure(RetrofitError arg0) {
				Log.i("Failure Sendingok", arg0.getMessage());
			}
		});
	}

	/**
	 * Starts the status polling timers that are not running yet.
	 */
	public void sendGetStatus(){

		// Both timers are created with the service, so each branch runs only once its field has
		// been set to null. A fresh Timer is built because a cancelled Timer cannot be scheduled
		// again.
		if (timerManage2==null){
			timerManage2 = new Timer();
			// This runs a single status round at once.
			timerManage2.schedule(new StatusTimerTask(), 0);
		}
		if (timerManage == null){
			Log.i("WebsocketService","WSSDEB sendGetStatus timerManage == null");
			timerManage = new Timer();
			// This repeats every 10000 ms (10 s). The field is static, so all service instances
			// share one polling timer.
			timerManage.schedule(new StatusTimerTask(), 0, 10000);

		}

	}
	
	/************************************************************************************************************************************************************
	 * Setters
	 ***********************************************************************************************************************************************************/
	public void setCurrent_code(String current_code) {
		this.current_code = current_code;
	}

	public void setCurrent_pin(String current_pin) {
		this.current_pin = current_pin;
	}

	public void setResultid(String resultid) {
		this.resultid = resultid;
	}

	public void setResultpin(String resultpin) {
		this.resultpin = resultpin;
	}

	
	public void setWspass(String wspass) {
		this.wspass = wspass;
	}

	public void setWsusername(String wsusername) {
		this.wsusername = wsusername;
	}

	public void startConnection() {
		// Locking on factory keeps two callers from opening connections at the same time.
		synchronized (this.factory) {
			connectWebSocket();
		}

	}


	public class WebsocketServiceBinder extends Binder {
		public WebsocketService getService() {

			return WebsocketService.this;
		}

	}

	/*
	 * Saves the current box code and pin in the list of known boxes.
	 */
	public void storeKemykoBox() {
		SharedPreferences prefs = getSharedPreferences("KEMYKOBOX_AUTH", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// With no code or pin, or with both empty, the box is only marked disconnected and the
		// stored list is left as it was.
		if (this.current_code==null || this.current_pin==null){
			editor.putBoolean("KEMYKOBOX_DISCONNECTED", true);
		}else{

			if (this.current_code.equals("") && this.current_pin.equals("")){
				editor.putBoolean("KEMYKOBOX_DISCONNECTED", true);
			}else{
				Set<String> kkboxes_act = prefs.getStringSet("KEMYKOBOX_LIST", null);
				if (kkboxes_act == null) {
					kkboxes_act = new HashSet<String>();
				} else {
					// This copy is required because the set returned by getStringSet must not be
					// modified in place.
					kkboxes_act = new HashSet<String>(kkboxes_act);
				}

				for (Iterator<String> itr = kkboxes_act.iterator(); itr.hasNext(); ) {
					String s = itr.next();
					// Matching is by prefix, so the code keeps a single entry with its latest pin.
					// A longer code that begins with it is also removed, e.g. code 12 removes
					// "123:9999".
					if (s.startsWith(this.current_code)) {
						itr.remove();
					}
				}

				// Entries are stored as "code:pin", e.g. "12:3456".
				kkboxes_act.add(this.current_code+":"+current_pin);
				Log.i("WebsocketService", "storeKemykoBox: "+kkboxes_act);
				editor.putStringSet("KEMYKOBOX_LIST", kkboxes_act);
				editor.putBoolean("KEMYKOBOX_DISCONNECTED", false);

				editor.putString("KEMYKOBOX_AUTH_CODE_KEY", current_code);
				editor.putString("KEMYKOBOX_AUTH_PIN_KEY", current_pin);
			}
		}

		// commit writes synchronously, so the list is on disk before this method returns.
		editor.commit();
	}

	/************************************************************************************************************************************************************
	 * Tarea asincrona para el envío de comandos start_completion
	 ***********************************************************************************************************************************************************/

	private class StartCompletionTask extends AsyncTask<String, Integer, StartCompletionTask.StartCompletionResult> {
		private StartCompletionCallback callback;


		/**
		 * Wrapper class that serves as a union of a result value and an exception. When the download
		 * task has completed, either the result value or exception can be a non-null value.
		 * This allows you to pass exceptions to the UI thread that were thrown during doInBackground().
		 */
		class StartCompletionResult {
			public String result;
			public Exception error;
			public StartCompletionResult(String result) {
				this.result = result;
			}
			public StartCompletionResult(Exception error) {
				this.error = error;
			}
		}


		/**
		 * Constructor which signs the AsyncTask up to communicate with the Activity's UI thread.
		 */
		StartCompletionTask(StartCompletionCallback callback) {
			this.setCallback(callback);
		}

		@Override
		protected void onPreExecute() {
			Log.i("StartCompletionTask","onPreExecute");
			if (callback != null) {
				if (Utils.hasInternetConnection(WebsocketService.this)) {
					callback.updateFromDownload(null);
					this.cancel(true);
				}
			}
		}

		@Override
		protected StartCompletionResult doInBackground(String... urls) {
			Log.i("StartCompletionTask","doInBackground: "+urls);
			StartCompletionResult result = null;
			// When the task is cancelled or given no parameters it returns null, and onPostExecute
			// then does nothing.
			if (!isCancelled() && urls != null && urls.length > 0 ) {
				Log.i("StartCompletionTask","Entered!");
				String responseParams = urls[0];
				try {
					URL url = new URL("https://payments.example/scrax/inline/auth/jspTransform.jsp");
					String resultString = downloadUrl(url,responseParams);
					Log.i("START_COMPLETION","resultString: "+resultString);
					if (resultString != null) {
						result = new StartCompletionResult(resultString);
					} else {
						throw new IOException("No response received.");
					}
				} catch(Exception e) {
					e.printStackTrace();
					// Failures become an error result rather than a thrown exception, so they
					// reach the UI thread.
					result = new StartCompletionResult(e);
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(StartCompletionResult result) {
			Log.i("StartCompletionTask","onPostExecute");
			if (result != null && callback != null) {
				if (result.result != null) {
					// updateFromDownload is called only on success, while finishDownloading is
					// called in both cases; the error itself is not passed on.
					callback.updateFromDownload(result.result);
				}
				callback.finishDownloading();
			}
		}

		@Override
		protected void onCancelled(StartCompletionResult result) {
			if (result == null) {
				return;
			}
			Log.i("StartCompletionTask","onCancelled: "+result.result);
			Log.i("StartCompletionTask","onCancelled2: "+result.error);
		}

		/**
		 * Given a URL, sets up a connection and gets the HTTP response body from the server.
		 * If the network request is successful, it returns the response body in String form. Otherwise,
		 * it will throw an IOException.
		 */
		private String downloadUrl(URL url, String responseParams) throws IOException {
			Log.i("StartCompletionTask","downloadUrl");
			InputStream stream = null;
			HttpsURLConnection connection = null;
			String result = null;
			SharedPreferences preferences = getSharedPreferences("CREDENTIALS", MODE_PRIVATE);
			String mAuthHeader = preferences.getString("AUTH_HEADER","");

			try {
				connection = (HttpsURLConnection) url.openConnection();

			} catch (ConnectException e) {
				Log.d("ConnectException", "connection failed");
				e.printStackTrace();
				throw e;
			}
			try {
				connection.setConnectTimeout(30000);
				// The later call wins, so the connect timeout is 10000 ms.
				connection.setConnectTimeout(10000);
				Log.i("START_COMPLETION","postData: "+responseParams);
				byte[] postData       = responseParams.getBytes( "UTF-8" );
				int    postDataLength = postData.length;
				connection.setDoInput(true);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				connection.setRequestProperty("charset", "utf-8");
				connection.setRequestProperty("Authorization", "Basic " + mAuthHeader);
				connection.setRequestProperty("User-Agent", GenericConfig.USER_AGENT);
				connection.setRequestProperty("Content-Length", Integer.toString( postDataLength ));
				connection.setDoOutput( true );
				connection.setUseCaches( false );

				try {
					DataOutputStream wr = new DataOutputStream( connection.getOutputStream());
					wr.write( postData );
					wr.flush();
				}catch (Exception ex){
					ex.printStackTrace();
				}

				publishProgress(0);

				int response = connection.getResponseCode();
				// Any status other than 200, including other 2xx codes, is turned into an
				// IOException.
				if (response != 200) {
					throw new IOException("HTTP error code: " + response);
				}
				// Retrieve the response body as an InputStream.
				stream = connection.getInputStream();

				publishProgress(1, 0);

				if (stream != null) {
					// Converts Stream to String, reading 500 chars at a time.
					result = readStream(stream, 500);
				}
			} catch (ConnectException e) {
				Log.d("ConnectException", "connection failed");
				e.printStackTrace();
				throw e;
			} finally {
				if (stream != null) {
					stream.close();
				}
				if (connection != null) {
					connection.disconnect();
				}
			}
			return result;
		}

		/**
		 * Converts the contents of an InputStream to a String.
		 */
		public String readStream(InputStream stream, int maxReadSize) throws IOException {
			Log.i("StartCompletionTask","readStream");
			Reader reader = new InputStreamReader(stream, "UTF-8");
			// maxReadSize is a chunk size, not a limit. The whole stream is read, e.g. 1200 chars
			// arrive as 500, 500 and 200. It must be above zero, because a zero-length buffer
			// reads 0 forever and never reaches -1.
			char[] rawBuffer = new char[maxReadSize];
			int readSize;
			StringBuffer buffer = new StringBuffer();
			while ((readSize = reader.read(rawBuffer)) != -1) {
				buffer.append(rawBuffer, 0, readSize);
			}
			return buffer.toString();
		}

		/**
		 * Initialize the callback variable.
		 */
		void setCallback(StartCompletionCallback user){
			callback = user;
		}


	}

	/*
	 * Requests the status of the stored boxes over the websocket.
	 */
	class StatusTimerTask extends TimerTask {

		public StatusTimerTask() {
		}

		@Override
		public void run() {

			// The Thread is only used as a Runnable. The executor calls its run method and never
			// starts it, so the work stays on the two pool threads and the Timer thread is not
			// blocked.
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						if (ws != null) {
							if (ws.A()) {
								// Status is requested only once both websocket credentials have
								// been set.
								if (wsusername != null && wspass != null) {
									// LEEMOS LA LISTA DE KEMYKOBOX
									SharedPreferences prefs = getSharedPreferences("KEMYKOBOX_AUTH", MODE_PRIVATE);
									String kkoboxes = null;
									Set<String> kkboxes_act = prefs.getStringSet("KEMYKOBOX_LIST", null);
									Log.i("WebsocketService", "kemykoboxes set: " + kkboxes_act);
									if (kkboxes_act != null) {
										Iterator it = kkboxes_act.iterator();
										while (it.hasNext()) {
											if (kkoboxes == null) {
												kkoboxes = (String) it.next();
											} else {
												// Boxes are joined with "#", e.g. "12:34#56:78". The
												// order follows the set's iteration order.
												kkoboxes = kkoboxes + "#" + (String) it.next();
											}
										}
										Log.i("WebsocketService", "kemykoboxes kkoboxes: " + kkoboxes);
									}

									if (kkoboxes != null) {
										//REQUEST KEMYKBOBOX STATUS
										Message message = new Message();
										message.setType("MANAGE");
										message.setName("status");
										message.setClient("CAJITAclient");
										message.setArgv0Para(kkoboxes);
										message.setOid(System.currentTimeMillis());

										String json = gson.s(message);
										ws.L(json);
									}else{
										((POSApplication)WebsocketService.this.getApplication()).getState().clearKkoboxes();
										WebSocketKemykoBoxListEvent event = new WebSocketKemykoBoxListEvent();
										postToEventBus(event);
									}
								}
							} else {
								Log.i("SEND", "isClosed!!");
							}
						}
					} catch (Exception e) {
						// Errors are printed and dropped, so one failed round does not stop later
						// ones.
						e.printStackTrace();
					}
				}
			});
			DUAL_THREAD_EXECUTOR.execute(thread);
		}
	}


}
