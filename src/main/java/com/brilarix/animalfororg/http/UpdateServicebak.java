/*
 * Downloads an update APK through the system DownloadManager and opens the installer when the
 * file's package name and signing certificates match the running app. The enqueued download id is
 * kept in the default SharedPreferences; while it is stored, a restarted service queries that
 * download instead of starting another. A completion receiver, registered in download and removed
 * in onDestroy, reruns the status query. A failed download clears the id and starts over, and a
 * finished file that fails the checks only clears the id.
 */
package com.brilarix.animalfororg.http;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.brilarix.animalfororg.application.ApplicationEx;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

/**
 * 在线更新
 * */

public class UpdateServicebak extends Service {
    private Context cont;
    private DownloadManager downloadManager;
    private SharedPreferences prefs;
    private String updateTitle = "动物防疫";
    /**
     * Instance initializers may read the static DWFY declared below, so the file is named
     * update.apk.
     */
    private String updateFileName = DWFY;
    private String updateUrl = ApplicationEx.getURL("app/download");
    /**
     * Serves both as the external files subfolder and as the APK's base name.
     */
    private static final String DWFY = "update";
    private static final String DOWNLOADIDKEY = "downloadId";

    public static final int NOTIFI_UPDATE_ID = 0x0010;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // init empties the update folder before download runs, unless a download is stored.
        init();
        download();
        return super.onStartCommand(intent, flags, startId);
    }

    public void createUpdateDir()
    {
        Log.i("path",cont.getExternalFilesDir(DWFY).getPath());
        File folder = new File(cont.getExternalFilesDir(DWFY).getPath());
        if(folder.exists() && folder.isDirectory())
        {
            for(File f : folder.listFiles()){
                f.delete();
            }
            Log.i("fileDelete",folder.toString());
        }
        else {
            folder.mkdirs();
            Log.i("foldercreate",folder.toString());
        }
        Log.i("createUpdateDir",folder.toString());

    }

    public void init()
    {
        // File paths use the application-wide context, while preferences and the download service
        // come from this service.
        cont = ApplicationEx.cont;
        downloadManager = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The folder is emptied only when no id is stored, so a running or finished download keeps
        // its file.
        if (!prefs.contains(DOWNLOADIDKEY)) {
            createUpdateDir();
        }
    }

    public void download()
    {
        if (!prefs.contains(DOWNLOADIDKEY)){
        Uri resource = Uri.parse(updateUrl);
        DownloadManager.Request request = new DownloadManager.Request(resource);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        request.setAllowedOverRoaming(false);
        //set mimetype
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        String mimeString = mimeTypeMap.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(updateUrl));
        request.setMimeType(mimeString);
        request.setVisibleInDownloadsUi(true);
        // Saves to <external files>/update/update.apk, the same path downloadSuccess checks.
        request.setDestinationInExternalFilesDir(cont, DWFY,updateFileName + ".apk");
        request.setTitle(updateTitle);
        long id = downloadManager.enqueue(request);
        // commit writes the id synchronously, so the completion query can find it.
        prefs.edit().putLong(DOWNLOADIDKEY, id).commit();
        }

        else {
            // An id is already stored: nothing new is enqueued, and a download that already
            // finished is handled right away.
            queryDownloadStatus();
        }

            // Registered whether a new download was enqueued or an existing one queried.
            registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)); //注册广播接收者，监听下载状态
        }

    public void queryDownloadStatus()
    {
        DownloadManager.Query query = new DownloadManager.Query();
        // A missing key falls back to id 0.
        query.setFilterById(prefs.getLong(DOWNLOADIDKEY,0));
        Cursor c = downloadManager.query(query);
        // An empty cursor, when the manager no longer knows the id, does nothing and leaves the id
        // stored.
        if(c.moveToFirst()){
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            switch (status){
                // Unfinished downloads wait for the completion broadcast.
                case DownloadManager.STATUS_PAUSED:
                case DownloadManager.STATUS_PENDING:
                case DownloadManager.STATUS_RUNNING:
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    downloadSuccess();
                    break;
                case DownloadManager.STATUS_FAILED:
                    downloadFail();
                    break;
            }
        }
        c.close();
    }

    public void downloadFail()
    {
        // With the id cleared, download enqueues a fresh request and registers the receiver again.
        clearDownloadInfo();
        download();
    }
    public void downloadSuccess()
    {
        String path = cont.getExternalFilesDir(DWFY).getPath() + "/" + updateFileName + ".apk";
        File file = new File(path);
        if(file != null && file.isFile() && hasSameSignature(path)){
            Uri uri = Uri.fromFile(file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            // clear() wipes every key in the default preferences, not only the download id.
            prefs.edit().clear().commit();
        }
        else {
            // Removing the download entry also deletes its file, and the next start begins a new
            // download.
            clearDownloadInfo();
        }
    }

    /**
     * Returns true only when the archive names this package and its set of signatures equals the
     * installed one, order ignored; any missing data gives false.
     */
    private boolean hasSameSignature(String apkPath) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed.signatures == null || installed.signatures.length == 0) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void clearDownloadInfo(){
        downloadManager.remove(prefs.getLong(DOWNLOADIDKEY, 0));
        prefs.edit().clear().commit();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The completed id is only logged; the query always uses the stored id.
            Log.v("intent",intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID,0)+"");
            // 收到下载完成广播，查询下载状态，成功则安装文件
            queryDownloadStatus();

        }
    };

    /**
     * True when external storage reports the mounted state.
     */
    public static boolean hasSDCard()
    {

        return Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
    }

}
