/*
 * An IntentService that either syncs downloadable resources or fetches a version line, and reports
 * back through broadcasts with action "DOWNLOAD_PROGRESS_ACTION". An intent with a "text" extra
 * runs textDownload: it compares the server's tab-separated list with local_list_path.txt, deletes
 * or downloads zip bundles into private storage, appends each handled entry to the local list, and
 * broadcasts progress. An intent with a "ver" extra runs verCheck, which broadcasts the first line
 * of the version file. download is the shared step: it saves a URL under its last path segment and
 * unpacks and removes it when that name ends in ".zip". Failures set the "err" extra and call
 * stopSelf.
 */
package jp.ne.obbelor.googleplay_nizikano;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpException;

public class DownloadService extends IntentService{
	private static final String TAG = "Download";
	private static final String VER_TXT_URL = "http://dl.app.example/resource/version.php";
	/**
	 * Must equal the last path segment of VER_TXT_URL, because download stores files under that
	 * segment.
	 */
	private static final String VER_TXT = "version.php";
	private static final String RESOURCE_PATH = "http://dl.app.example/resource";
	private static final String DOWNLOAD_TXT_URL = RESOURCE_PATH + "/download/list_param.php";
	public static final String IMG_GIRL_URL = "http://dl.app.example/img/php/app_dl_img_all.php";
	/**
	 * Must match the last path segment of IMG_GIRL_URL for the same reason.
	 */
	public static final String IMG_GIRL_NAME = "app_dl_img_all.php";

	public DownloadService() {
		super(TAG);
	}
	
	/**
	 * zipファイルの解凍を行う
	 * 
	 * filePath : zipファイル名（解凍先はアプリ内部ストレージ）
	 * 解凍に失敗した場合はIOExceptionを投げる
	 */
	private void extractZip(String filePath) throws IOException {
		int size;
		byte[] buffer = new byte[1024];

		// Entries are written flat: only the final name component is kept, so same-named entries
		// in different folders overwrite each other.
		try (ZipInputStream zis = new ZipInputStream(openFileInput(filePath))) {

			ZipEntry zipEntry;

			while ((zipEntry = zis.getNextEntry()) != null) {

				File headerPath = new File(zipEntry.getName());
				String newFileName = headerPath.getName();

				// MODE_PRIVATE truncates any existing file with this name.
				try (BufferedOutputStream bos = new BufferedOutputStream(openFileOutput(newFileName, Context.MODE_PRIVATE))) {
					// read returns -1 at the end of the current entry, not the whole archive, so
					// each file gets only its own bytes.
					while ((size = zis.read(buffer)) != -1) {
						bos.write(buffer, 0, size);
					}
				}

				zis.closeEntry();

			}

		} catch (IOException e) {
			e.printStackTrace();
			// Rethrowing lets download's IOException handler delete the archive and return false.
			throw e;
		}
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		Runnable runnableIntent = new Runnable()
		{
			@Override
			public void run()
			{
				try{
					Bundle bundle = intent.getExtras();
					if(bundle!=null){
						// Only whether the extra is present matters, not its value; "text" wins
						// when both extras are present.
						if(bundle.getString("text")!=null){
							textDownload(DOWNLOAD_TXT_URL + "?id=" + Nizikano.getDlCvFlg() , true);
						}else if(bundle.getString("ver")!=null){
							verCheck();
						}
					}
				}catch(IOException e){
					Log.e(TAG, "IOException");
				}catch(HttpException e){
					Log.e(TAG, "HttpException2");
				}
			}
		};
		// IntentServiceのワーカースレッドで実行する(終わるまでサービスを止めない)
		runnableIntent.run();
	}
	
	/**
	 * An empty "err" value tells receivers this broadcast is progress, not an error; for example,
	 * total 3 and now 1 after the second bundle.
	 */
	private void sendProgressBroadcast(int total, int now, boolean fin){
		Intent broadcastIntent = new Intent();
		broadcastIntent.putExtra("total", total);
		broadcastIntent.putExtra("now", now);
		broadcastIntent.putExtra("fin", fin);
		broadcastIntent.putExtra("err", "");
		broadcastIntent.setAction("DOWNLOAD_PROGRESS_ACTION");
		getBaseContext().sendBroadcast(broadcastIntent);
	}
	
	public static String getFilenameFromURL(URL url) {
	    // getPath excludes the query, so ".../download/list_param.php?id=1" yields
	    // "list_param.php".
	    String[] strArray = url.getPath().split("/");
	    return strArray[strArray.length-1];
	}
	
	private boolean download(String urlString)
	{
		DataInputStream dataInStream = null;
		DataOutputStream dataOutStream = null;
		String fileName = "";
		try {
			URL url = new URL(urlString);
			fileName = getFilenameFromURL(url);
	        HttpURLConnection httpConn = (HttpURLConnection)url.openConnection();
	        httpConn.setAllowUserInteraction(false);
	        httpConn.setInstanceFollowRedirects(true);
	        httpConn.setRequestMethod("GET");
	        httpConn.setRequestProperty("User-Agent", Title._userAgent);
	        httpConn.connect();
	        
	        int responseCode=httpConn.getResponseCode();
	        // Any status other than 200 throws HttpException, which the catch below turns into
	        // false.
	        switch(responseCode){

		        case HttpURLConnection.HTTP_OK:
		            // connect OK
		        	InputStream in = httpConn.getInputStream();
		        	dataInStream = new DataInputStream(in);
		        	FileOutputStream outStream = openFileOutput(fileName, Context.MODE_PRIVATE);
		        	dataOutStream = new DataOutputStream(new BufferedOutputStream(outStream));
		        	byte[] b = new byte[4096];
		        	int readByte = 0;
		        	while (-1 != (readByte = dataInStream.read(b))) {
		        		try{
		        			// A failed write deletes the partial file, broadcasts "err" and stops
		        			// the service right here, while finally still closes the streams.
		        			dataOutStream.write(b, 0, readByte);
		        		}catch (IOException e) {
		        			Log.e(TAG, "IOException");
		        			deleteFile(fileName);
		        			Intent broadcastIntent = new Intent();
		        			broadcastIntent.setAction("DOWNLOAD_PROGRESS_ACTION");
		        			broadcastIntent.putExtra("err", "err");
							getBaseContext().sendBroadcast(broadcastIntent);
		        			stopSelf();
		        			return false;
		        		}
		        	}
		    		dataOutStream.close();
		    		dataInStream.close();
		        	break;
		        	
		        default:
		            // error
		            throw new HttpException();
	        }
	        // The archive is extracted and then deleted; if extraction fails, the IOException
	        // handler deletes it instead.
	        if(fileName.endsWith(".zip")){
	        	extractZip(fileName);
	        	deleteFile(fileName);
	        }
		} catch (IOException e) {
			Log.e(TAG, "IOException");
			// A read or connect failure removes any partial file, so a later run starts again from
			// scratch.
			if(this.getFileStreamPath(fileName).exists()){
				deleteFile(fileName);
			}
	    	return false;
		}catch (HttpException e2) {
			// connect error
			return false;
		}finally{
			try{
				if(dataOutStream != null){ dataOutStream.close(); }
				if(dataInStream != null){ dataInStream.close(); }
			}catch (IOException e){
				Log.e(TAG, "IOException");
			}
		}
		
		// Reached only after a 200 response with the full body written and any zip extracted.
		return true;
	}
	
	/**
	 * fin is passed through unchanged to every progress broadcast.
	 */
	private void textDownload(String urlString , boolean fin){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// When set, voice entries are downloaded again even if their file exists; the flag is
		// cleared only after a complete run.
		boolean reset_flg = sp.getBoolean("DL_RESET_FLG", false);
		String localListPath = "local_list_path.txt";
		ArrayList<String> localList = new ArrayList<String>();
		// The local list holds one "first field TAB third field" line per entry already handled.
		if(this.getFileStreamPath(localListPath).exists()){
			//既にダウンロードした事があるのでlocalListに元データを詰める
			BufferedReader bfLocal;
			try {
				bfLocal = new BufferedReader(new InputStreamReader(openFileInput(localListPath)));
				String buffer = null;
				while ((buffer = bfLocal.readLine()) != null) {
					localList.add(buffer);
				}
				bfLocal.close();
			} catch (IOException e) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("DOWNLOAD_PROGRESS_ACTION");
				broadcastIntent.putExtra("err", "err1");		
				getBaseContext().sendBroadcast(broadcastIntent);
				stopSelf();
				return;
			}
		}
		
		ArrayList<String> downloadList = new ArrayList<String>();
		try{
			URL url = new URL(urlString);
			String textName = getFilenameFromURL(url);
			// The file is read under the name download gave it, the path segment without the query
			// string.
			if(download(urlString) && this.getFileStreamPath(textName).exists()){
				BufferedReader bfDownload = new BufferedReader(new InputStreamReader(openFileInput(textName)));
				String buffer = null;
				while ((buffer = bfDownload.readLine()) != null) {
					downloadList.add(buffer);
				}
				bfDownload.close();
			}else{
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("DOWNLOAD_PROGRESS_ACTION");
				broadcastIntent.putExtra("err", "err2");		
				getBaseContext().sendBroadcast(broadcastIntent);
				stopSelf();
				return;
			}
		} catch (IOException e) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("DOWNLOAD_PROGRESS_ACTION");
			broadcastIntent.putExtra("err", "err3");		
			getBaseContext().sendBroadcast(broadcastIntent);
			stopSelf();
			return;
		}
		
		ArrayList<String> doCheckList = new ArrayList<String>();
		ArrayList<String> doDeleteList = new ArrayList<String>();
		Map<String,String> doDownloadMap = new HashMap<String,String>();
		for (String value : downloadList) {
			// A server line needs exactly three tab-separated fields and other lines are skipped;
			// "a\tp1\t1" gives the key "a\t1".
			String[] valueSplit = value.split("\t");
			String checkKey = null;
			if(valueSplit.length == 3){
				checkKey = valueSplit[0] + "\t" + valueSplit[2];
			}else{
				continue;
			}
			// Matching is on exact text, so an entry whose third field changes counts as new
			// again.
			if(localList.indexOf(checkKey) == -1){
				if ("-".equals(valueSplit[1])){
					// "-"が入っている場合は削除リストに追加
					doDeleteList.add(value);
				}else if((reset_flg == false) && valueSplit[2].indexOf("1") != -1 && this.getFileStreamPath("voice_" + valueSplit[0] + ".ogg").exists()){
					// 音声ファイルが既に存在する場合は、チェックリストに追加
					doCheckList.add(value);
				}else{
					// 上記以外の場合、ダウンロードリストに追加
					String buf = doDownloadMap.get(valueSplit[1]);
					// Entries that share a bundle are joined with commas, so one zip download
					// registers all of them; "a\tp\t0" and "b\tp\t0" give p → "a\tp\t0,b\tp\t0".
					if(buf != null){
						buf = buf + "," + value;
					}else{
						buf = value;
					}
					doDownloadMap.put(valueSplit[1], buf);
				}
			}
		}
		// MODE_APPEND adds to the existing list, and try-with-resources closes the stream on every
		// return below.
		try (FileOutputStream fileOutputStream = openFileOutput(localListPath, Context.MODE_APPEND)) {
			// 各処理実行
			if(!doCheckList.isEmpty()){
				for (String value : doCheckList) {
					String[] valueSplit = value.split("\t");
					// LocalListへ登録
					fileOutputStream.write((valueSplit[0] + "\t" + valueSplit[2] + "\n").getBytes());
				}
			}
			if(!doDeleteList.isEmpty()){
				for (String value : doDeleteList) {
					String[] valueSplit = value.split("\t");
					// 削除処理
					deleteFile(valueSplit[0]);
					// LocalListへ登録
					fileOutputStream.write((valueSplit[0] + "\t" + valueSplit[2] + "\n").getBytes());
				}
			}
			// 女の子イメージ一覧ダウンロード
			if(download(IMG_GIRL_URL)){
				this.getFileStreamPath(IMG_GIRL_NAME).exists();
			}
			// loopSize is the number of bundles and loopIdx the number finished so far.
			int loopSize = 0;
			int loopIdx = 0;
			if(!doDownloadMap.isEmpty()){
				loopSize = doDownloadMap.size();
				for (Map.Entry<String, String> entry : doDownloadMap.entrySet()) {
					// ダウンロード処理
					String fileName = entry.getKey();
					// The bundle name from the second field picks the zip, and download extracts
					// it into private storage.
					String file = RESOURCE_PATH + "/download/zip/" + fileName + ".zip";
					if(download(file)){
						// The index is sent before it is incremented, so with 3 bundles the values
						// are now 0, 1 and 2, followed by the final 3 of 3.
						sendProgressBroadcast(loopSize, loopIdx, fin);
						loopIdx++;
						String[] entryValueSplit = entry.getValue().split(",");
						for (String value : entryValueSplit) {
							String[] valueSplit = value.split("\t");
							// LocalListへ登録
							fileOutputStream.write((valueSplit[0] + "\t" + valueSplit[2] + "\n").getBytes());
						}
					}else{
						// A failed bundle ends the run: bundles already done stay recorded, and
						// the rest are tried again next time because they are not in the local
						// list.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("DOWNLOAD_PROGRESS_ACTION");
						broadcastIntent.putExtra("err", "err4");
						getBaseContext().sendBroadcast(broadcastIntent);
						stopSelf();
						return;
					}
				}
			}
			if(loopSize != 0 && loopSize > loopIdx){
				return;
			}
			// リセットフラグを消す
			if(reset_flg){
				// commit writes the preference synchronously before the final broadcast is sent.
				sp.edit().putBoolean("DL_RESET_FLG", false).commit();
			}
			// The final broadcast has now equal to total, and both are 0 when nothing needed
			// downloading.
			sendProgressBroadcast(loopSize, loopSize, fin);
		} catch (IOException e) {
			e.printStackTrace();
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("DOWNLOAD_PROGRESS_ACTION");
			broadcastIntent.putExtra("err", "err5");
			getBaseContext().sendBroadcast(broadcastIntent);
			stopSelf();
		}
	}
	
	private void verCheck() throws IOException, HttpException{
		String ver = "";
		// バージョンファイルをダウンロードして1行目を読み込む
		if(download(VER_TXT_URL) && this.getFileStreamPath(VER_TXT).exists()){
			BufferedReader buffer = new BufferedReader(new InputStreamReader(openFileInput(VER_TXT)));
			// readLine returns null for an empty file, so the "ver" extra can be null.
			ver = buffer.readLine();
			buffer.close();
		}
        
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("DOWNLOAD_PROGRESS_ACTION");
		broadcastIntent.putExtra("ver", ver);
		getBaseContext().sendBroadcast(broadcastIntent);
		stopSelf();
	}
}
