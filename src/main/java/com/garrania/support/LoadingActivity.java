/*
 * Runs the startup update flow that must finish before GameActivity opens. After a network check,
 * a worker thread picks the server version-file path, then on the UI thread checkFirst wipes local
 * data when the stored build identity changes and HandleUpdate starts a second worker that
 * compares the server APK version. A newer APK is offered for download and kept only if its
 * signature matches this app. Otherwise changed resources are downloaded to temp paths, checked by
 * MD5 and swapped in, then initPlatform, preLogin and startGameActivity run in order. Worker
 * threads and the UI thread share the static thisActivity, Config fields, sv, m_srvResVersions,
 * tempMap and totalSize.
 */
package com.garrania.support;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cn.garrania.sanguo.qq.R;
import com.cn.garrania.sanguo.qq.TowerActivity;
import com.hireal.utils.FileUtils;
import com.hireal.utils.HttpUtil;
import com.hireal.utils.Util;
import com.garrania.alarm.MyAlarm;
import com.garrania.fortest.Fortest;
import com.garrania.plugin.Bridge;
import com.garrania.plugin.Plugin;
import com.garrania.plugin.PluginQQ;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@SuppressLint("HandlerLeak")
public class LoadingActivity extends Activity {
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_EXTRAS = "extras";
	public static final int RESULT_CANCELED = 22002;
	/**
	 * Set in onCreate before init runs, because worker threads and static helpers reach the
	 * activity and runOnUiThread through it.
	 */
	public static Activity thisActivity;
	
	/**
	 * Server resource list saved by checkResVersionAndDown so the dialog and the loader thread
	 * started from it can read it later.
	 */
	ResVersions m_srvResVersions;
	/**
	 * Server version list from HandleUpdate, read again by the APK dialog's download thread.
	 */
	private ServerVersions sv;
	private String TAG = "Main";
	public static final String MESSAGE_RECEIVED_ACTION = "com.koramgame.sanguo.MESSAGE_RECEIVED_ACTION";
	/**
	 * Holds "target", "resolution", "version", "tag", "unMoveRes", "resversion" and the alarm
	 * settings.
	 */
	private SharedPreferences mAppPreferences;
	/**
	 * Per-resource hashes keyed by resource path. It is compared against the server map to decide
	 * which files to fetch.
	 */
	private static SharedPreferences mResVersionPreferences;
	private static SharedPreferences.Editor mResVersionEditor;
    private boolean mIsFirst=false;
    
    int step=1000;
	
	public static Activity getActivity(){
		return thisActivity;
	}
	
	@Override
	protected void onStop(){
		Log.i(TAG, "STOP THE RECEIVER OF JPSH !!!");
		super.onStop();
	}
	
	/**
	 * Needs onCreate to have run, since it passes the static thisActivity.
	 */
	public static String getHashedDeviceId() {
		return DeviceUuidFactory.getIMEI(thisActivity);
	}
	
	public static String GBK2UTF8(){
		return null;
	}
	
	private String tip="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_main);
		String [] tips= getResources().getStringArray(R.array.tips);
		// Math.random() is in [0,1), so the index stays below the length; with 5 tips and 0.83 the
		// index is (int)4.15 = 4.
		tip=tips[(int) (Math.random()*tips.length)];
		thisActivity=this;
		
		
		init();
	}
	
	/**
	 * With no network it shows the retry dialog, whose OK button calls init again. No preferences
	 * or paths are set up until a connection exists.
	 */
	private void init(){
		if(!Util.getNetworkState(this)){
			showNetworkAlert();	
		}else{
			mAppPreferences = getSharedPreferences("app", MODE_PRIVATE);
			mResVersionPreferences = getSharedPreferences("resverions", MODE_PRIVATE);
			mResVersionEditor = mResVersionPreferences.edit();
	
			// Of these literal comparisons only "cn".equals("cn") is true, so the root always
			// comes from the sanguo.server system property or its default.
			if("kr".equals("cn")){
				Config.URL_ROOT = "http://203.0.113.1";
			}else if("cn".equals("cn")){
				Config.URL_ROOT = System.getProperty("sanguo.server", "http://203.0.113.2");
			}else if("wb".equals("cn")){
				Config.URL_ROOT = "http://203.0.113.3";
			}
	
			Config.APP_DATA_PATH = getApplicationContext()
					.getFilesDir().getAbsolutePath()+File.separator;
			// Every downloaded file lives under <filesDir>/.update/, which checkFirst may delete
			// wholesale.
			Config.APP_DATA_PATH+=".update"+File.separator;
			
			// An empty .nomedia file tells the Android media scanner to skip this directory.
			File f=new File(Config.APP_DATA_PATH+".nomedia");
			if (!f.exists()) {
				f.getParentFile().mkdirs();
				try {
					f.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			// The config fetch is network I/O, so it runs off the UI thread. startGame is posted
			// back only after SERVER_VERSION_FILE_PATH is set, because loadServerVersions needs
			// it.
			new Thread(new Runnable() {
				@Override
				public void run() {
					
						if(Fortest.fortest==null)
							Fortest.fortest=new Fortest();
						Fortest.fortest.setDefault();
						Fortest.fortest.setConfig(HttpUtil.get(Fortest.configURL, ""),DeviceUuidFactory.getIMEI(LoadingActivity.thisActivity));
						if(Fortest.fortest.isValid()){
							// The path is SERVER_VERSION_FILE_DIR + tag + separator +
							// SERVER_VERSION_FILE_NAME. The tag comes from the test config when
							// valid, else from the manifest meta value UPDATE_TAG.
							Config.SERVER_VERSION_FILE_PATH=Config.SERVER_VERSION_FILE_DIR+Fortest.fortest.getTag()+File.separator;	
							Config.SERVER_VERSION_FILE_PATH+=Config.SERVER_VERSION_FILE_NAME;		
						}else{
							Config.SERVER_VERSION_FILE_PATH=Config.SERVER_VERSION_FILE_DIR+App.getMetaStr("UPDATE_TAG")+File.separator;	
							Config.SERVER_VERSION_FILE_PATH+=Config.SERVER_VERSION_FILE_NAME;
						}
						LoadingActivity.thisActivity.runOnUiThread(new Runnable() {		
							@Override
							public void run() {
								startGame();	
							}
						});
				}
			}).start();
		}
	}
	
    /**
     * Sets Config.APK_VERSION from the installed package, which checkAPKVersion later compares
     * against. It must run before HandleUpdate.
     */
    private void checkFirst() {
    	Config.APK_VERSION = Util.getVersionCode(this, this.getPackageName());
		String lastTarget = mAppPreferences.getString("target",
				Config.TARGET_DEFAULT);
		String lastResolution = mAppPreferences.getString("resolution",
				Config.RESOLUTION_DEFAULT);
		int lastVersion = mAppPreferences.getInt("version",
				Config.APK_VERSION_DEFAULT);
		String lastTag = mAppPreferences.getString("tag",
				Config.VER_TAG_DEFAULT);
		File appDir = new File(Config.APP_DATA_PATH);

		// True when any of target, resolution, version code or tag differs from the stored value.
		// On the very first run the stored values are the Config defaults.
		mIsFirst = (!lastTarget.equals(Config.TARGET)
				|| !lastResolution.equals(Config.RESOLUTION)
				|| (lastVersion != Config.APK_VERSION) || !lastTag
					.equals(Config.VER_TAG));
		// 如果是初次运行
		if (mIsFirst) {
			SharedPreferences.Editor edit = mAppPreferences.edit();
			edit.putString("target", Config.TARGET);
			edit.putString("resolution", Config.RESOLUTION);
			edit.putInt("version", Config.APK_VERSION);
			edit.putString("tag", Config.VER_TAG);
			edit.putBoolean("unMoveRes", true);
			edit.commit();

			// Deleting the data directory drops every downloaded resource. The resource hashes in
			// mResVersionPreferences are not cleared here.
			if (appDir.exists()) {
				FileUtils.deleteFile(appDir);
				appDir.mkdirs();
			}
		}

		if (!appDir.exists()) {
			appDir.mkdirs();
		}
	}

	/**
	 * Posts the progress text as what 4 to updatedownloadhandler; it can be called from any thread
	 * because Handler.sendMessage is thread-safe.
	 */
	private void UpdateNotify(String StrMsg) {
		Message msg = Message.obtain();
		msg.what = 4;
		msg.obj = StrMsg;
		updatedownloadhandler.sendMessage(msg);
	}

	/**
	 * Must run off the UI thread because it does network I/O. The result is returned even when the
	 * download or parse fails, so callers get an object either way.
	 */
	private ServerVersions loadServerVersions() {
		Log.i(TAG, "loadServerVersions  ++++ ");

		ServerVersions sv = new ServerVersions();
		String urlSrvVersion = Config.URL_ROOT + File.separator
				+ Config.SERVER_VERSION_FILE_PATH;
		String savePath = Config.APP_DATA_PATH
				+ Config.SERVER_VERSION_FILE_PATH;
		Log.i(TAG, "loadServerVersions  ++++ urlSrvVersion value :  "
				+ urlSrvVersion);
		// httpDownload deletes savePath first, so a failed fetch leaves no earlier copy for
		// loadFromFile to read.
		if (!httpDownload(urlSrvVersion, savePath, "loading new server version")) {
			Log.d("[UPDATE]",
					String.format("Download %s fail!",
							Config.SERVER_VERSION_FILE_PATH));
		}
		if (!sv.loadFromFile(savePath)) {
			Log.d("[UPDATE]", String.format("Load %s fail!",
					Config.SERVER_VERSION_FILE_PATH));
		}
		return sv;
	}

	/**
	 * Returns true when no item matches the current target, resolution and tag, so that case falls
	 * through to the resource update.
	 */
	private boolean checkAPKVersion(ServerVersions sv) {
		Log.i(TAG, "checkAPKVersion   ++++ ");
		boolean upToDate = true;
		ServerVersions.VersionItem vi = sv.findItem(Config.TARGET,
				Config.RESOLUTION, Config.VER_TAG);
		if (vi != null) 
		{
			// Must be set before downloadResVersions or loadResVersions build their URLs from it.
			Config.URL_RESOURCE_ROOT = vi.ResUrl;
			SharedPreferences.Editor edit = mAppPreferences.edit();
			edit.putString("alarmListURL", MyAlarm.ALARM_LIST_URL);
			edit.putLong("delaytimename", MyAlarm.DelayTimeSeed);
			edit.commit();
			// Alarm setup runs whenever a matching item exists, whether or not the APK is current.
			MyAlarm.initAlarm(TowerActivity.thisActivity);
			
			// Example: server 12 with installed 12 is current; server 13 with installed 12 sets
			// upToDate to false.
			if (vi.versin <= Config.APK_VERSION) {
				Log.d("[UPDATE]", "APK version is newest");
				upToDate = true;
			} else {
				Log.d("[UPDATE]", "APK version is old, need to update");
				upToDate = false;
			}
		}
		return upToDate;
	}

	private void updateApkWithHttp(ServerVersions sv) {
		Log.i(TAG, "httpDownAPK ++++");
		ServerVersions.VersionItem vi = sv.findItem(Config.TARGET,
				Config.RESOLUTION, Config.VER_TAG);
		if (vi != null) {

			String apkPath = vi.APKUrl;
			// The APK is saved to the public Downloads directory under a fixed name. Any earlier
			// file there is removed first.
			File f = new File(Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
					+ "/SanguoQunFang.apk");
			if (f.exists()) {
				f.delete();
			}

			String savePath = Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
					+ "/SanguoQunFang.apk";
			if (httpDownload(apkPath, savePath, "loadapk")) {
				Log.i(TAG, "download success !!");
			} else {
				Log.i(TAG, "download failed !!");
				return;
			}
			// A downloaded APK whose package name or signatures differ from the installed app is
			// deleted and nothing is installed.
			if (!isSignedLikeThisApp(savePath)) {
				Log.i(TAG, "apk signature mismatch !!");
				FileUtils.deleteFile(savePath);
				return;
			}
			// 安装文件
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// Opens the system installer on the saved file and finishes this activity, so startup
			// stops here.
			intent.setDataAndType(Uri.fromFile(new File(savePath)),
					"application/vnd.android.package-archive");
			Log.i(TAG, "download over  http !!");
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Returns false on any exception, a missing or unparsable archive, or a package name mismatch.
	 * Otherwise it needs non-empty archive signatures that equal the installed ones element by
	 * element.
	 */
	private boolean isSignedLikeThisApp(String apkPath) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apkPath,
					PackageManager.GET_SIGNATURES);
			if (archive == null || !getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			return archive.signatures != null && archive.signatures.length > 0
					&& installed.signatures != null
					&& Arrays.equals(archive.signatures, installed.signatures);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Runs on a new thread because loadServerVersions and the size query do network I/O. Any
	 * exception, including IOException from the resource steps, shows the network dialog on the UI
	 * thread.
	 */
	void HandleUpdate() {
		Log.i(TAG, "HandleUpdate  ++++ ");
		new Thread() {
			@Override
			public void run() {
				try {
					sv = loadServerVersions();
					if (!checkAPKVersion(sv)) {
						ServerVersions.VersionItem vi = sv.findItem(Config.TARGET,
								Config.RESOLUTION, Config.VER_TAG);
						if (vi != null) 
						{
							String apkPath = vi.APKUrl;
							final long apkSize = Util.getOnlineFileSize(apkPath);
							// The size is in whole megabytes by integer division: 52,428,800 bytes
							// gives 50.
							final String desc = "游戏有重要功能需要更新整包，大小为"+apkSize / 1024 / 1024 + "M";
							thisActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									showLoadingApkAlert(desc);
								}
							});
						}				
					} else {
						// Seeds the local hashes before the server list is fetched and compared.
						dealWithFirstResVersions();
						ResVersions rv = downloadResVersions();
						checkResVersionAndDown(rv);
					}
				} catch (Exception e) {
					e.printStackTrace();
					thisActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showNetworkAlert();
						}
					});
				}
			}
		}.start();
	}

	private ResVersions loadResVersions() {
		ResVersions rv = new ResVersions();
		if (!rv.loadFromFile(Config.RESOURCE_VERSION_SAVE_PATH, true)) {
			Log.d("[UPDATE]", String.format("Load %s fail",
					Config.RESOURCE_VERSION_SAVE_PATH));
		}
		return rv;
	}

	/**
	 * On first run "resversion" defaults to 0, so any local list with a higher version copies its
	 * per-file entries into mResVersionPreferences. Either way Bridge.resVersion ends up holding
	 * the newer of the two versions.
	 */
	private void dealWithFirstResVersions() {
		int lastVersion = mAppPreferences.getInt("resversion", 0);
		ResVersions rv = loadResVersions();
		if (lastVersion < rv.getVersion()) {
			Bridge.resVersion = rv.getVersion();
			rv.assignToSharedpreferences(mResVersionEditor);
			SharedPreferences.Editor editor = mAppPreferences.edit();
			editor.putInt("resversion", rv.getVersion());
			editor.commit();
		} else {

			Bridge.resVersion = lastVersion;

		}
	}

	private ResVersions downloadResVersions() throws IOException {
		Log.d("[UPDATE]", String.format("Download %s ...",
				Config.RESOURCE_VERSION_LOAD_PATH));

		ResVersions rv = new ResVersions();
		// Relies on checkAPKVersion having set URL_RESOURCE_ROOT. Failures are only logged, so the
		// returned list may be empty.
		String urlSrvVersion = Config.URL_RESOURCE_ROOT + "resVersion.zip";
		String savePath = Config.APP_DATA_PATH
				+ Config.RESOURCE_VERSION_LOAD_PATH;

		Log.i(TAG, "downloadResVersions FUNC urlSrvVersion :  "
				+ urlSrvVersion + " savePath :  " + savePath);

		File oldResFile = new File(savePath);
		if (oldResFile.exists()) {
			oldResFile.delete();
		}

		if (!httpDownload(urlSrvVersion, savePath, " ")) {
			Log.d("[UPDATE]", String.format("Download %s fail!",
					Config.RESOURCE_VERSION_LOAD_PATH));
		}
		if (!rv.loadFromZip(savePath)) {
			Log.d("[UPDATE]", String.format("Load %s fail!",
					Config.RESOURCE_VERSION_LOAD_PATH));
		}
		return rv;
	}
	
	/**
	 * Creates the parent directories of a path by cutting at the last separator. A path with no
	 * separator is left alone, and errors are printed and ignored.
	 */
	private static void makeDir(String file) {
		try {
			int len = file.lastIndexOf(File.separator);
			if (len != -1) {
				file = file.substring(0, len);
				File dirFile = new File(file);

				if (!dirFile.exists()) {
					dirFile.mkdirs();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true only when the server reports a positive Content-Length and the whole stream is
	 * copied without an exception. A length of 0 or -1 (unknown) returns false without creating
	 * the file.
	 */
	private boolean httpDownload(String urlPath, String savePath, String desc) {
		HttpURLConnection connection = null;
		RandomAccessFile accessFile = null;
		// Only the APK download, marked by desc "loadapk", drives the on-screen progress bar.
		// Other downloads report only through UpdateNotify.
		boolean isAPK = "loadapk".equals(desc);
		try {
			Log.i(TAG, "httpDownload   ++++ ");
			FileUtils.deleteFile(savePath);

			makeDir(savePath);

			// The millisecond timestamp makes each request URL distinct.
			String sessionUrl = urlPath + "?session="
					+ System.currentTimeMillis();

			URL url = new URL(sessionUrl);
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(10000);
			connection.setRequestMethod("GET");
			long maxSize = connection.getContentLength();
			if (maxSize > 0) {
				// "rwd" mode writes file content to storage synchronously on each write.
				accessFile = new RandomAccessFile(savePath, "rwd");

				InputStream input = connection.getInputStream();
				String fileName = FileUtils.getFileName(savePath);
				if (desc == "") {
					desc = fileName;
				}
				long curSize = 0;
				long percent = 100 * curSize / maxSize;
				String msg = String.format(Locale.CHINESE, "%s - %d%%", desc,
						percent);
				UpdateNotify(msg);

				byte[] buffer = new byte[102400];
				int length;
				while ((length = input.read(buffer)) != -1) {
					accessFile.write(buffer, 0, length);
					curSize += length;
					// Integer percent: with maxSize 2,000,000, after one 102,400-byte read it is
					// 100*102,400/2,000,000 = 5.
					percent = 100 * curSize / maxSize;
					msg = String.format(Locale.CHINESE, "%s - %d%%", desc,
							percent);
					// Copied into a final local so the UI Runnable can capture it while percent
					// keeps changing.
					final long temp = percent;
					
					if(isAPK)
						thisActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								TextView tv=(TextView)findViewById(R.id.updating_label);
								TextView tipText=(TextView)findViewById(R.id.tipTex);
								ProgressBar pb=(ProgressBar)findViewById(R.id.progressBar);
								findViewById(R.id.processlayout).setVisibility(View.VISIBLE);
								tv.setText("游戏更新中请勿关闭……"+(int)temp+"%");
								pb.setProgress((int)temp);
								tipText.setText(tip);
							}
						});
					UpdateNotify(msg);
				}
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (accessFile != null) {
				try {
					accessFile.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
	
	/**
	 * Reloads the stored version from preferences rather than trusting Bridge.resVersion. Only a
	 * strictly higher server version triggers the update dialog; otherwise startup goes straight
	 * to initPlatform.
	 */
	public void checkResVersionAndDown(ResVersions srvResVersions) throws IOException {
		Log.i(TAG, " checkResVersionAndDown +++   ");
		Bridge.resVersion= mAppPreferences.getInt("resversion", 0);
		if (srvResVersions.getVersion() > Bridge.resVersion) {
			m_srvResVersions = srvResVersions;//设置全局引用以便后用
			thisActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showLoadingAlert();
				}
			});
		} else
			initPlatform();
	}
	
	/**
	 * Shared state between checkChangedRes, loadResVersions and reFiles. Each of them clears or
	 * overwrites it, so they must not run concurrently.
	 */
	private static long totalSize = 0;
	private static Map<String, String> tempMap = new HashMap<String, String>();
	
	/**
	 * Sums the server-listed sizes of entries whose stored hash is missing or differs, skipping
	 * the resVersion.xml entry. The total is shown in the update dialog.
	 */
	private void checkChangedRes(ResVersions srvResVersions){
		totalSize = 0;
		tempMap.clear();
		HashMap<String,Long>sizeMap=srvResVersions.getSizeMap();	
		for (Map.Entry<String, String> entry : srvResVersions.getMap().entrySet()) {
			String key = entry.getKey();
			String oldValue = mResVersionPreferences.getString(key, null);
			boolean isVersionList = key.contains("resVersion.xml");
			String newValue = entry.getValue();
			if ((oldValue == null || !oldValue.equals(newValue)) && !isVersionList) {
				totalSize +=sizeMap.get(key);
			}
		}
	}
	
	/**
	 * Each changed file is downloaded to path+"temp" and verified by comparing its file MD5 with
	 * the map value. The version list is written straight to its final path with no check. The
	 * first failure stops the loop, and initPlatform is reached whether or not the update
	 * succeeded.
	 */
	private void loadResVersions(ResVersions srvResVersions) {
		DecimalFormat df = new DecimalFormat("#.00");
		int index = 0;
		int total = srvResVersions.getMap().size();
		boolean loadSuccess = true;

		tempMap.clear();
		for (Map.Entry<String, String> entry : srvResVersions.getMap()
				.entrySet()) {
			String key = entry.getKey();
			String oldValue = mResVersionPreferences.getString(key, null);
			index++;
			String filePath = Config.APP_DATA_PATH + key;
			String tempPath = filePath + "temp";
			boolean isVersionList = key.contains("resVersion.xml");
			if (isVersionList)
				tempPath = filePath;
			String newValue = entry.getValue();

			if (oldValue == null || !oldValue.equals(newValue)) {
				Util.logI(getClass().getName(), tempPath);
				if (!httpDownload(Config.URL_RESOURCE_ROOT + key, tempPath, "")) {
					loadSuccess = false;
					break;
				} else if (!isVersionList) {
					String checkMD5=Util.getMD5FilePath(tempPath); 
					if (checkMD5 != null&& checkMD5.equals(newValue)) {
						tempMap.put(key, newValue);
					} else {
						loadSuccess = false;
						// The mismatching temp file is removed. Temp files that were already
						// verified stay on disk and are not applied.
						FileUtils.deleteFile(tempPath);						
						break;
					}					
				}
				// index counts every entry, changed or not. Example: 1 of 4 formats to ".25",
				// parses to 0.25 and shows 25%.
				final double percent=Double.parseDouble(df.format(index * 1.0f / total));
				thisActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						TextView tv=(TextView)findViewById(R.id.updating_label);
						TextView tipText=(TextView)findViewById(R.id.tipTex);
						ProgressBar pb=(ProgressBar)findViewById(R.id.progressBar);
						findViewById(R.id.processlayout).setVisibility(View.VISIBLE);
						tv.setText("游戏更新中请勿关闭……"+(int)(percent*100)+"%");
						pb.setProgress((int)(percent*100));
						tipText.setText(tip);						
					}
				});
			}
		}

		// Files and hashes are replaced only after every changed file has been verified. Any
		// failure leaves the old files, hashes and "resversion" in place, so the next launch
		// retries.
		if (loadSuccess) {
			Bridge.resVersion = srvResVersions.getVersion();
			reFiles();
			SharedPreferences.Editor editor = mAppPreferences.edit();
			editor.putInt("resversion", srvResVersions.getVersion());
			editor.commit();
		}

		initPlatform();
	}
	
	/**
	 * Replaces each verified final file with its temp copy and records the new hash. The single
	 * commit at the end writes all hashes together.
	 */
	private void reFiles(){
		for (Map.Entry<String, String> entry : tempMap
				.entrySet()) {
			String key=entry.getKey();
			String value = entry.getValue();
			String filePath = Config.APP_DATA_PATH + key;
			String tempPath = filePath + "temp";
			FileUtils.deleteFile(filePath);
			FileUtils.renameFile(tempPath,filePath);			
			mResVersionEditor.putString(key, value);
			Util.logI(this.getClass().getName(), "success  "+filePath);
		}		
		mResVersionEditor.commit();		
	}

	public static void sendEmail(String email, String title, String content) {

	}

	/**
	 * checkFirst must come first because it sets APK_VERSION and may wipe the data directory
	 * before any downloads begin.
	 */
	private void startGame() {
		Log.i(TAG, " startGame ++++");
		checkFirst();
		HandleUpdate();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back sends the user to the home screen instead of finishing this activity, so the update
		// flow keeps running.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent home = new Intent(Intent.ACTION_MAIN);
			home.addCategory(Intent.CATEGORY_HOME);
			home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			startActivity(home);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The custom layout is set after show(), because the dialog installs its own content when
	 * first shown. The key listener consumes every key, so only the two buttons can close the
	 * dialog.
	 */
	private void showLoadingAlert() {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		final AlertDialog dlg = adb.create();
		dlg.setCanceledOnTouchOutside(false);
		dlg.show();
		Window window = dlg.getWindow();
		window.setContentView(R.layout.mydialog);

		dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				return true;
			}
		});

		Button ok = (Button) window.findViewById(R.id.btn_ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.cancel();
				// Loading does network I/O, so it leaves the UI thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						loadResVersions(m_srvResVersions);
					}
				}).start();
			}
		});
		Button cancel = (Button) window.findViewById(R.id.btn_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.cancel();
				System.exit(0);
			}
		});
		
		// Computed here on the UI thread from m_srvResVersions. The text shows megabytes with
		// "#.00": 3,145,728 bytes shows "3.00" and 524,288 bytes shows ".50".
		checkChangedRes(m_srvResVersions);
		TextView text = (TextView) window
				.findViewById(R.id.exitGameBackground);
		DecimalFormat df = new DecimalFormat("#.00");
		float size=totalSize/1024.0f/1024.0f;
		text.setText("        游戏有更新，更新大小为"
				+ df.format(size)+ "M。是否立即更新？取消将退出游戏。");
	}
	
	/**
	 * Same locked dialog as showLoadingAlert. OK downloads the APK from sv on a new thread, and
	 * cancel ends the process.
	 */
	private void showLoadingApkAlert(String desc) {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		final AlertDialog dlg = adb.create();
		dlg.setCanceledOnTouchOutside(false);
		dlg.show();
		Window window = dlg.getWindow();
		window.setContentView(R.layout.mydialogapk);

		dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				return true;
			}
		});

		Button ok = (Button) window.findViewById(R.id.btn_ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.cancel();
				new Thread(new Runnable() {
					@Override
					public void run() {
						updateApkWithHttp(sv);
					}
				}).start();
			}
		});
		Button cancel = (Button) window.findViewById(R.id.btn_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.cancel();
				System.exit(0);
			}
		});
		
		TextView text = (TextView) window
				.findViewById(R.id.exitGameBackground);	
		text.setText(desc);
	}
	
	private void showNetworkAlert(){
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		final AlertDialog dlg = adb.create();
		dlg.setCanceledOnTouchOutside(false);
		dlg.show();
		Window window = dlg.getWindow();
		window.setContentView(R.layout.mydialognetwork);

		// Any key press, including back, closes the dialog and exits the process.
		dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				dlg.cancel();
				System.exit(0);
				return true;
			}
		});

		Button ok = (Button) window.findViewById(R.id.btn_ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.cancel();
				// Retries the whole startup from the network check.
				init();
			}
		});
		Button cancel = (Button) window.findViewById(R.id.btn_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.cancel();
				System.exit(0);
			}
		});
	}

	/**
	 * Handles only what 0, which stores the length and scales values above 100,000 down by 10,000
	 * (2,500,000 becomes 250). No other case changes any state.
	 */
	private static Handler updatedownloadhandler = new Handler() {
		private int maxLength = 0;

		@Override
		public void handleMessage(Message msg) {
			if (Thread.currentThread().isInterrupted()) {
				return;
			}
			switch (msg.what) {
			case 0:
				System.out.println("msg.what=0 msg.arg1=" + msg.arg1);				
				if(msg.arg1>100000)
					maxLength = msg.arg1/10000;
				else
					maxLength = msg.arg1;
				break;
			case 1:
				int curSize = msg.arg1/10000;
				int apointat = msg.arg2;
				int amountProgress = (int) ((100L * curSize) / maxLength);
				break;
			case 2:
				int size = msg.arg1 / 10000;
				break;
			case 3:
				
				break;
			}
		}
	};
	
	/**
	 * Bridge.init is posted to the UI thread because it is reached from worker threads. A failed
	 * init shows a toast, finishes and exits.
	 */
	private void initPlatform(){
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Bridge.init(new Plugin.PluginInitComplete() {
					@Override
					public void initComplete(boolean success) {
						if (success) {
							// When the platform check returns false, the layout is switched to
							// main2 if the plugin's stored login session is not valid, and
							// preLogin runs in both cases.
							if(!Bridge.isBaidu91()){
								if(!PluginQQ.mTencent.isSessionValid())
									setContentView(R.layout.main2);
								
								preLogin();
							}
						} else {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(LoadingActivity.this,
											"SDK init failed", Toast.LENGTH_SHORT)
											.show();
									finish();
									System.exit(0);
								}
							});
						}
					}
				},LoadingActivity.this);
			}
		});
	}
	
	private void preLogin(){
		Bridge.preLogin(this, new Plugin.PreLoginListener() {
			
			@Override
			public void afterLogin(String result) {
				startGameActivity();
			}
		});
	}
	
	private void startGameActivity(){
		// finish() only marks the activity to close, so the following startActivity still launches
		// GameActivity from this context.
		finish();
		startActivity(new Intent(this,GameActivity.class));
	}
}
