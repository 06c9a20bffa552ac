/*
 * A background service that downloads a new APK over HTTP and then drives the notification shade
 * and the package installer. onCreate builds a static Handler that other code fetches with
 * getHandler and sends VERSION_UP to, with the download URL under "dowurl". That starts
 * downVersion, whose worker thread streams the response into a file, posting a DOWNING progress
 * message per chunk, then INSTALLED on success or DOWNING_ERROR through sendError on any failure.
 * The handler and URL are static, so getHandler returns null until onCreate has run, and m_File is
 * written by the worker before it is read by the handler.
 */
package org.cocos2dx.cpp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.by.fishgame.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class MainService extends Service {

	
	/**
	 * Set from each VERSION_UP message just before downVersion starts the thread that reads it.
	 */
	private static String DOWN_VERSION_URL = "";	//下载路径
	/**
	 * Static so the download thread and other classes can post to it without a service reference.
	 */
	private static Handler m_ServiHandler = null;
	
	/**
	 * Message codes for the handler, which also double as notification ids in the INSTALLED case.
	 */
	public static final  int VERSION_UP=0x1; 
	
	
    private static final String COM_APP = "com.by.fishgame";
    private static final String APP_NAME = "BYFISHGAME.apk";
    private static final String TAG = "Cococs2dx";
    
    private NotificationManager m_NotificationManager=null;
    
    private File m_File =null;
    
    public static final int NOTIFICATION_NUM=0x1;
    public static final String NOTIFICATION_NAME="下载中";
    public static final String NOTIFICATION_CONTENT="街机千炮捕鱼正在后台下载中:";
    
    
	public static final int INSTALLED = 0x2;		//安装包
	public static final int DOWNING = 0x3;	//下载包
	public static final int DOWNING_ERROR = 0x4;		//下载中断
    
	private static final String FINISH_NAME="下载完成";
	private static final String FINISH_CONTENT="街机千炮捕鱼下载完成";
	
	private static final String ERROR_NAME="下载中断";
	private static final String ERROR_CONTENT="街机千炮捕鱼下载失败,请关闭程序重新下载。";
	
	public static final String DOWNING_NOTIFI="后台下载中,请稍后";

	private static final int MAX=1024*1024*10;
	private static final int MAX_LENGTH=1024;
	@Override
	public void onCreate() {
		super.onCreate();

		m_NotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE); 
		
		// Created in onCreate, so it runs on the thread that created the service; the toast,
		// notifications and startActivity happen here while the worker thread only posts messages.
		m_ServiHandler = new Handler(){
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				
				switch (msg.what) {
				case VERSION_UP://版本更新  提示信息&&开始更新
				{
					Toast.makeText(MainService.this, "安装包在后台下载，请稍后....", 2000).show();
					// The key must match the one the sender puts in the bundle; the URL is stored
					// before downVersion starts the worker thread.
					DOWN_VERSION_URL = msg.getData().getString("dowurl");
					downVersion();
					break;
				}
				case INSTALLED://服务器完成安装包下载
				{
					if(m_NotificationManager!=null)
					{
						Intent intent =new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(m_File), "application/vnd.android.package-archive");   
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
						// Clears the progress notification (id NOTIFICATION_NUM) before the finish
						// notice is posted under id INSTALLED; tapping it opens the same installer
						// intent.
						m_NotificationManager.cancelAll();
						//创建一个通知
						Notification notification = new Notification(R.drawable.icon, FINISH_NAME, System.currentTimeMillis());
						PendingIntent pendingIntent = PendingIntent.getActivity(MainService.this, 0, intent, 0);
						//设置详情 设置跳转
						notification.setLatestEventInfo(MainService.this, FINISH_NAME, FINISH_CONTENT, pendingIntent);
						notification.flags = Notification.FLAG_AUTO_CANCEL;
						//声音
						notification.defaults=Notification.DEFAULT_ALL;
						m_NotificationManager.notify(INSTALLED,notification);
					}
					
					//设置安装的路径
					if(m_File != null)
					{
						// Besides the notification, the installer is opened directly;
						// FLAG_ACTIVITY_NEW_TASK is needed because a Service, not an Activity,
						// starts it.
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(m_File), "application/vnd.android.package-archive");
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
					break;
				}					
				case DOWNING://notification下载提示信息	
				{
					Intent intent = new Intent();
					//创建一个通知
					Notification notification = new Notification(R.drawable.icon, DOWNING_NOTIFI, System.currentTimeMillis());
					PendingIntent pendingIntent = PendingIntent.getActivity(MainService.this, 0, intent, 0);
					// Example: after three full 1024-byte reads of a 5000-byte file the text ends
					// in "3072/5000".
					long total=msg.getData().getLong("total");
					int jindu=msg.getData().getInt("jindu");
					//设置详情
					String  notificationName=NOTIFICATION_CONTENT+jindu+"/"+total;
					notification.setLatestEventInfo(MainService.this, NOTIFICATION_NAME, notificationName, pendingIntent);
					notification.flags = Notification.FLAG_AUTO_CANCEL;
					//设置音乐声音
					notification.defaults=Notification.DEFAULT_ALL;
					// Reusing one id makes each update replace the previous progress notification
					// instead of stacking new ones.
					m_NotificationManager.notify(NOTIFICATION_NUM,notification);
					
					break;
				}
				case DOWNING_ERROR://下载失败处理
				{
					if(m_NotificationManager!=null)
					{
						Intent intent =new Intent();
						// Removes the progress notification so the error notice (id 3) is the only
						// one left.
						m_NotificationManager.cancelAll();
						//创建一个通知
						Notification notification = new Notification(R.drawable.icon, ERROR_NAME, System.currentTimeMillis());
						PendingIntent pendingIntent = PendingIntent.getActivity(MainService.this, 0, intent, 0);
						//设置详情 设置跳转
						notification.setLatestEventInfo(MainService.this, ERROR_NAME, ERROR_CONTENT, pendingIntent);
						notification.flags = Notification.FLAG_AUTO_CANCEL;
						//声音
						notification.defaults=Notification.DEFAULT_ALL;
						m_NotificationManager.notify(3,notification);
					}
					break;
				}
					
				default:
					break;
				}
				
			}
			
		};		
		
	}
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Returns -1 when the package lookup fails.
	 */
	public static int getVerCode(Context context) {
		int nVersionCode = -1;
		try {
			nVersionCode = context.getPackageManager().getPackageInfo(COM_APP, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.getMessage());
		}
        return nVersionCode;
	}
	
	/**
	 * Returns an empty string when the package lookup fails.
	 */
	public static String getVerName(Context context){
		String strVersionName = "";
		try {
			strVersionName = context.getPackageManager().getPackageInfo(COM_APP, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.getMessage());
		}
		return strVersionName;
	}
	
	public static Handler getHandler(){
		return m_ServiHandler;
	}
	
	
	/**
	 * Runs the network and file work off the handler's thread; each call starts its own thread.
	 */
	private void downVersion(){
		//网络下载新版安装包
		Thread downThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				HttpClient httpClient = new DefaultHttpClient();
				//取访问的源地址
				HttpGet httpget = new HttpGet(DOWN_VERSION_URL);
				File downFile = null;
				// Uses external storage when mounted, else the download cache directory; the fixed
				// name means a new download overwrites the earlier file.
				if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
				{
					downFile = new File(Environment.getExternalStorageDirectory(), APP_NAME);
				}
				else
				{
					downFile = new File(Environment.getDownloadCacheDirectory(), APP_NAME);
				}

				
				try {

					HttpResponse response = httpClient.execute(httpget);
					StatusLine statusLine = response.getStatusLine();
					if(statusLine==null)
					{
						Log.e("网路出错", "line 不存在");
						sendError();
						return;
					}
					int nStateCode = statusLine.getStatusCode();
					if(nStateCode==HttpStatus.SC_OK)
					{
						Log.e("网路成功", "成功nStateCode="+nStateCode);
						//从httpEntity实体里获取流
						HttpEntity httpEntity = response.getEntity();
						//获取长度
						long contentLength = httpEntity.getContentLength();
						// A negative length means the response gave no usable Content-Length, so
						// no total can be shown and the download ends as an error.
						if(contentLength<0)
						{
							Log.e("网路出错", "失败nStateCode="+nStateCode);
							sendError();
							return;
						}
						InputStream is = httpEntity.getContent();
						//写入文件
						FileOutputStream fileOutputStream = new FileOutputStream(downFile);
						Log.e("contentLenght", "contentLenght=="+contentLength);
						
						byte buf[] = new byte[MainService.MAX_LENGTH];
						int count = 0;
						int n=0;
						do
						{
							// A read may return fewer than MAX_LENGTH bytes, so only count bytes
							// are written and added to n; -1 marks end of stream.
							count = is.read(buf);
							if(count==-1)
							{
								Log.e("n=====", "n=="+ n);
								break;
							}
							fileOutputStream.write(buf, 0, count);
							n+=count;
							
							// One message per chunk, so a 10 MB file read 1024 bytes at a time
							// posts at least 10,240 progress updates.
							Message msg = MainService.getHandler().obtainMessage(MainService.DOWNING);
							
							Bundle bundle = new Bundle();
							msg.setData(bundle);
							bundle.putLong("total", contentLength);
							bundle.putInt("jindu", n);
			
							MainService.getHandler().sendMessage(msg);
						}while(true);
						
						fileOutputStream.flush();
						fileOutputStream.close();
						//释放资源
						is.close();
						Log.e(TAG, "下载文件目录:"+downFile.getPath());
						//把下载的文件目录存入
						m_File = downFile;
						//发送成功信息
						Message msg = MainService.getHandler().obtainMessage(MainService.INSTALLED);
	
						MainService.getHandler().sendMessage(msg);
			
					}
					else
					{
						Log.e("网路出错", "失败nStateCode="+nStateCode);
						sendError();
					}
				} catch (Exception e) {
					// String.valueOf keeps the log call from receiving null when the exception has
					// no message; any exception from the request, file or stream ends in the error
					// notification.
					Log.e("网路出错", String.valueOf(e.getMessage()));
					Log.e("网路出错",  "异常");
					sendError();
				}
			}
		});
		downThread.start();
	}
	
	/**
	 * Called from the worker thread; the notification work itself happens when the handler
	 * processes DOWNING_ERROR.
	 */
	private void sendError(){
		Message msgDown = m_ServiHandler.obtainMessage(MainService.DOWNING_ERROR);
		
		m_ServiHandler.sendMessage(msgDown);
	}

}
