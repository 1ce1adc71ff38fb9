/*
 * Runs an HTTP server on port 7070 inside an Android service so that a remote client can query and
 * control the device. onCreate stores the application context and a ClearRAM in static fields and
 * registers two toast receivers. onStartCommand starts a one-second clock and, once per running
 * state, a RequestListenerThread. That thread accepts sockets and hands each one to a daemon
 * WorkerThread, which passes requests through the shared HttpService to WebServiceHandler. The
 * handler matches action names in the raw request line and calls RemoteHelper or ClearRAM through
 * the static context, so onCreate must run before any request arrives.
 */
package com.teltafen.tv_helper_server;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.ConnectionClosedException;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpServerConnection;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpProcessor;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ImmutableHttpProcessor;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

public class ServerService extends Service
{
	private static final String TAG = "ServerService";
	private static final int CLOCK = 0;
	private boolean isRunning = false;
	/**
	 * Static so that the static nested handler can reach it; it is set in onCreate and is null
	 * until then.
	 */
	private static Context mContext;
	private static ClearRAM clearRam;
	private static int count = 0;
	private TransprentDialog dialog;
	private Timer timer = new Timer();
	/**
	 * The TimerTask posts here, so the count update runs on the thread whose Looper the Handler
	 * was bound to, not on the timer thread.
	 */
	private Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			// Keeps count within 1..1001: at 1001 it is reset to 0 and then incremented to 1.
			if(count >1000){
				count = 0;
			}
			count++;
		};
	};

	protected BroadcastReceiver downloadStartReceiver = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent) {
			Toast.makeText(context, "开始下载！", Toast.LENGTH_LONG).show();
		};
	};

	protected BroadcastReceiver downloadSuccessBroadcastReceiver = new BroadcastReceiver()
	{
		public void onReceive(Context context,
				Intent intent) 
		{
			Toast.makeText(context, "安装成功", Toast.LENGTH_SHORT).show();
		};
	};

	@Override
	public IBinder onBind(Intent arg0)
	{
		return null;
	}

	@Override
	public void onCreate() 
	{
		mContext = this.getApplicationContext();
		clearRam = new ClearRAM(getApplicationContext());
		isRunning = false;
		// Each receiver only shows a toast when the download start or download finish action is
		// broadcast.
		registerReceiver(downloadStartReceiver, new IntentFilter(DownLoadService.DOWNLOAD_START_ACTION));
		registerReceiver(downloadSuccessBroadcastReceiver, new IntentFilter(DownloadThread.DOWNLOAD_FINISH_ACTION));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Log.i(TAG,"已启动全家盒遥控服务");
		
		// Every onStartCommand call schedules another task on the same timer, starting at once and
		// repeating every 1000 ms.
		timer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				mHandler.sendEmptyMessage(CLOCK);
			}
		}, 0, 1000);

		// isRunning stops repeated start commands from opening the port twice. It is cleared again
		// if the listener cannot be created, for example when the ServerSocket constructor throws,
		// so a later start can retry.
		if (!isRunning)
		{
			isRunning = true;
			Thread t;
			try 
			{
				t = new RequestListenerThread(7070);
				t.setDaemon(false);
				t.start();
			}
			catch (Exception e) 
			{
				e.printStackTrace();
				isRunning = false;
			}
			super.onCreate();
		}
		// START_STICKY asks the system to recreate the service after the process is killed.
		return START_STICKY;
	}

	@Override
	public void onDestroy() 
	{
		Log.i(TAG, "onDestroy");
		isRunning = false;
		timer.cancel();
		super.onDestroy();
	}

	/**
	 * 监听端口，为每个连接启动处理线程
	 *
	 */
	static class RequestListenerThread extends Thread
	{

		/**
		 * Shared by the HttpService and every bound connection: a 5 s read timeout, 8 KiB socket
		 * buffers and Nagle's algorithm off.
		 */
		private final HttpParams params;
		private final HttpService httpService;
		private final ServerSocket serversocket;

		public RequestListenerThread(int port) throws IOException
		{
			// Throws IOException if the port cannot be bound, and the constructor passes that on
			// to onStartCommand.
			serversocket = new ServerSocket(port);
			HttpProcessor httpproc = new ImmutableHttpProcessor(
					new HttpResponseInterceptor[] { new ResponseDate(),
							new ResponseServer(), new ResponseContent(),
							new ResponseConnControl() });
			this.params = new BasicHttpParams();
			this.params
					.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 5000)
					.setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE,
							8 * 1024)
					.setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK,
							false)
					.setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, true)
					.setParameter(CoreProtocolPNames.ORIGIN_SERVER,
							"HttpComponents/1.1");
			HttpRequestHandlerRegistry registry = new HttpRequestHandlerRegistry();
			// The "*" pattern sends every request path to one WebServiceHandler, which dispatches
			// on the query text instead.
			registry.register("*", new WebServiceHandler());
			this.httpService = new HttpService(httpproc,
					new DefaultConnectionReuseStrategy(),
					new DefaultHttpResponseFactory());
			this.httpService.setParams(this.params);
			this.httpService.setHandlerResolver(registry);
		}

		public void run()
		{
			System.out.println("Listening on port "
					+ this.serversocket.getLocalPort());
			System.out.println("Thread.interrupted = "
					+ Thread.interrupted());
			while (!Thread.interrupted())
			{
				try
				{
					Socket socket = this.serversocket.accept();
					DefaultHttpServerConnection conn = new DefaultHttpServerConnection();
					System.out.println("Incoming connection from "
							+ socket.getInetAddress());
					// Binding with the shared params applies the timeout and buffer settings to
					// this client socket.
					conn.bind(socket, this.params);
					Thread t = new WorkerThread(this.httpService, conn);
					t.setDaemon(true);
					t.start();
				}
				catch (InterruptedIOException interruptedioexception)
				{
					// An InterruptedIOException ends the accept loop. Other I/O errors are only
					// logged, and the loop keeps accepting.
					break;
				}
				catch (IOException ioexception)
				{
					System.err
							.println("I/O error initialising connection thread: "
									+ ioexception.getMessage());
				}
			}
		}
	}

	static class WebServiceHandler implements HttpRequestHandler
	{

		public WebServiceHandler()
		{
			super();
		}

		public void handle(HttpRequest request, HttpResponse response,
				HttpContext context) throws HttpException, IOException 
		{
			StringEntity entity;
			// The request line renders as method, URI and protocol, for example "GET
			// /?action=getIcon&packageName=com.example.app HTTP/1.1", and every parser below
			// depends on this form.
			String ac = request.getRequestLine().toString();
			// The checks are separate ifs, so each action name contained in the line runs its
			// branch and the last setEntity wins. With no match, the response keeps whatever the
			// factory and HttpService set.
			if(ac.contains("action=getAppList")){
				Log.i("t=", "收到列表请求");
				response.setStatusCode(200);
				entity = new StringEntity(
						RemoteHelper.listToJson(RemoteHelper.getAppList(mContext)), "UTF-8");
				response.setEntity(entity);
			}
			if(ac.contains("action=getIcon"))
			{
				response.setStatusCode(200);

				// Takes the text from just after "packageName=" (12 chars) up to the last 9
				// characters, which are " HTTP/1.1". In the example above this gives
				// "com.example.app", so the parameter has to be last in the query.
				String packageName = ac.substring(ac.indexOf("packageName=")+12, ac.length()-9);
				Log.i("packageName=", packageName);

				Bitmap icon = RemoteHelper.getAppIcon(mContext,packageName);
				// A missing icon is sent as an empty body with status 200.
				byte[] data = icon == null ? new byte[0] : RemoteHelper.Bitmap2Bytes(icon);
				ByteArrayEntity byteEntity = new ByteArrayEntity(data);

				response.setEntity(byteEntity);
			}
			if(ac.contains("action=launcher"))
			{
				Log.i("t=", "收到启动请求");
				response.setStatusCode(200);

				String packageName = ac.substring(ac.indexOf("packageName=")+12, ac.length()-9);
				RemoteHelper.launchApp(mContext, packageName);

				entity = new StringEntity(String.valueOf(true), "UTF-8");
				response.setEntity(entity);
			}

			if(ac.contains("action=uninstall"))
			{
				Log.i("t=", "收到卸载确认请求");
				response.setStatusCode(200);
				
				String packageName = ac.substring(ac.indexOf("packageName=")+12, ac.length()-9);
				Log.i("packageName=", packageName);

				// The result depends on whether the package is still installed: if it is still
				// present the answer is false; if it is gone, a toast is shown and the answer is
				// true.
				boolean status = RemoteHelper.hasInstall(mContext, packageName);
				if(status)
				{ 
					//如果卸载失败，则告诉手机
					entity = new StringEntity(String.valueOf(false), "UTF-8");
				}else{ //如果卸载成功，则返回给手机
					RemoteHelper.toast(mContext, "卸载成功！");//弹框提示
					entity = new StringEntity(String.valueOf(true), "UTF-8");
				}
				response.setEntity(entity);
			}

			if(ac.contains("action=download"))
			{
				Log.i("t=", "收到下载请求");
				response.setStatusCode(200);
				
				// The URL lies between "downloadUrl=" (12 chars) and "&appName=", so appName must
				// follow it. The URL is passed on undecoded, while appName (9-char key, ending
				// before " HTTP/1.1") is URL-decoded as UTF-8.
				String downloadUrl = ac.substring(ac.indexOf("downloadUrl=")+12, ac.indexOf("&appName="));//获取URL
				String appName = ac.substring(ac.indexOf("&appName=")+9, ac.length()-9);//获取名称
				appName = URLDecoder.decode(appName, "UTF-8");
				
				RemoteHelper.toast(mContext, appName+"-正在下载！");
				
				RemoteHelper.multiDownload(mContext, downloadUrl);
				
				entity = new StringEntity(String.valueOf(true), "UTF-8");
				response.setEntity(entity);
			}

			if(ac.contains("action=hasInstall"))
			{
				response.setStatusCode(200);
				
				String packageName = ac.substring(ac.indexOf("packageName=")+12, ac.length()-9);
				Log.i("packageName=", packageName);

				boolean status = RemoteHelper.hasInstall(mContext, packageName);
				if(status){
					entity = new StringEntity("hasInstall","UTF-8");
				}else{
					entity = new StringEntity("stillInstall","UTF-8");
				}
				response.setEntity(entity);
			}

			if(ac.contains("action=installSuccess"))
			{
				Log.i("t=", "");
				response.setStatusCode(200);
				
				String appName = ac.substring(ac.indexOf("appName=")+8, ac.length()-9);
				Log.i("appName=", appName);
				appName = URLDecoder.decode(appName, "UTF-8");
				
				RemoteHelper.toast(mContext, appName+"-安装成功");
				
				entity = new StringEntity(String.valueOf(true), "UTF-8");
				response.setEntity(entity);
			}

			if(ac.contains("action=hasDownload"))
			{
				Log.i("t=", "收到下载完成轮询请求");
				response.setStatusCode(200);
				
				// Reads the fileName parameter (9-char key) up to the trailing protocol text and
				// checks download progress by that value.
				String downloadUrl = ac.substring(ac.indexOf("fileName=")+9, ac.length()-9);//获取URL
				Log.i("downloadUrl=", downloadUrl);

				int percent = RemoteHelper.checkDownload(mContext, downloadUrl);
				
				// checkDownload returns -1 once the download is finished. Any other value is sent
				// as decimal text, so 42 becomes "42".
				if(percent==-1)
				{//下载已完成！
					entity = new StringEntity("hasDownload","UTF-8");
				}
				else
				{//下载还在继续中
					entity = new StringEntity(percent+"","UTF-8");
				}
				response.setEntity(entity);
			}
			
			//清理内存
			if(ac.contains("action=clearMemory"))
			{
				Log.i("t=", "收到清理请求");
				response.setStatusCode(200);
				// If killing tasks or reading memory throws, the trace is printed and the response
				// keeps status 200 with no entity from this branch.
				try
				{
					clearRam.killRunningTask();
					response.setStatusCode(200);
					entity = new StringEntity(clearRam.showMemory()+"","UTF-8");
					response.setEntity(entity);
				}
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
			
			if(ac.contains("action=getMemory"))
			{
				Log.i("t=", "获取当前内存剩余");
				response.setStatusCode(200);
				entity = new StringEntity(clearRam.showMemory()+"","UTF-8");
				response.setEntity(entity);
			}
			
			if(ac.contains("action=clearOK"))
			{
				Log.i("t=", "弹出提示");
				response.setStatusCode(200);
				// Shows the cleanup result on the device, then replies with the current memory
				// figure as text.
				RemoteHelper.showClearResult(mContext);
				entity = new StringEntity(clearRam.showMemory()+"","UTF-8");
				response.setEntity(entity);
			}
		}
	}

	static class WorkerThread extends Thread
	{

		private final HttpService httpservice;
		private final HttpServerConnection conn;
		/**
		 * Serves one client connection, while the HttpService is shared by all workers.
		 */
		public WorkerThread(HttpService httpservice, HttpServerConnection conn) 
		{
			this.httpservice = httpservice;
			this.conn = conn;
		}

		public void run() 
		{
			System.out.println("New connection thread");
			HttpContext context = new BasicHttpContext(null);
			try
			{
				// Handles requests one after another on a kept-alive connection until the client
				// closes it or the thread is interrupted.
				while (!Thread.interrupted() && this.conn.isOpen())
				{
					this.httpservice.handleRequest(this.conn, context);
				}
			}
			catch (ConnectionClosedException ex)
			{
				System.err.println("Client closed connection");
			}
			catch (IOException ex) 
			{
				System.err.println("I/O error: " + ex.getMessage());
			}
			catch (HttpException ex) 
			{
				System.err.println("Unrecoverable HTTP protocol violation: "
						+ ex.getMessage());
			} 
			finally
			{
				try
				{
					// Runs however the loop ended, and any failure while shutting the socket down
					// is ignored.
					this.conn.shutdown();
				}
				catch (IOException ignore)
				{
				}
			}
		}
	}
}
