package com.galrivio.apacercloud.webdavengine.impl;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.webkit.MimeTypeMap;

import com.galrivio.apacercloud.filemanager.utils.FileUtils;
import com.galrivio.apacercloud.utils.Logger;
import com.galrivio.apacercloud.webdavengine.ContentType;
import com.galrivio.apacercloud.webdavengine.DavResource;
import com.galrivio.apacercloud.webdavengine.WebDAVErrorHandler;
import com.galrivio.apacercloud.webdavengine.WebDAVResponse;
import com.galrivio.apacercloud.webdavengine.async.DownloadItem;
import com.galrivio.apacercloud.webdavengine.async.DownloadNotification;
import com.galrivio.apacercloud.webdavengine.async.DownloadTask;
import com.galrivio.apacercloud.webdavengine.async.UploadItem;
import com.galrivio.apacercloud.webdavengine.async.UploadNotification;
import com.galrivio.apacercloud.webdavengine.async.UploadTask;
import com.galrivio.apacercloud.webdavengine.command.CommandType;
import com.galrivio.apacercloud.webdavengine.event.WebDAVCallbackListener;
import com.galrivio.apacercloud.webdavengine.model.CommandRequest;
import com.galrivio.apacercloud.webdavengine.model.CommandResult;
import com.galrivio.apacercloud.webdavengine.model.Host;
import com.galrivio.apacercloud.webdavengine.utils.NetworkUtil;
import com.galrivio.apacercloud.webdavengine.utils.UrlUtil;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * WebDAV command executor, all WebDAV command is passed by this class to do command dispatching.
 */
public class CommandController extends Handler {

    // Command thread.
    // This thread is a non-UI thread.
    private HandlerThread mHandlerThread = new HandlerThread("CommandControllerThread");

    private Context mContext;

    private Host mHost;

    // To store the ID of list of files command and check whether to do cancel.
    private List<Integer> mListQueue = new LinkedList<Integer>();

    // To do WebDAV message dispatch and do response.
    private CommandHandler mCommandHandler;

    private WebDAVCallbackListener mWebDAVCallbackListener;

    private List<DownloadItem> mDownloadItems = new ArrayList<DownloadItem>();

    private boolean mDownloading = false;

    private DownloadTask downloadTask = null;
    
   
    private List<UploadItem> mUploadItems = new ArrayList<UploadItem>();
    
    private boolean mUploading = false;

    private UploadTask uploadTask = null;
    
    private static final String DISPATCH_COMMAND = "DispatchCommand";
    
    private static final String COMMON_SOURCE_PATH = "CommonSourcePath";

    /**
     * CommandController handle HandlerThread and callback handler.
     *
     * @param context
     */
    public CommandController(Context context, Host host, WebDAVCallbackListener webDAVCallbackListener) {
        // The thread must be started before getLooper(), which waits for its Looper. mHandler and
        // the other field initializers have already run when this body starts, so CommandHandler
        // receives a non-null reply handler. The constructor must run on a thread with a Looper,
        // because this class and mHandler are Handlers bound to the current thread.
        mHandlerThread.start();
        this.mContext = context;
        this.mHost = host;
        this.mWebDAVCallbackListener = webDAVCallbackListener;
        mCommandHandler = new CommandHandler(mContext, mHandlerThread.getLooper(), mHandler);
        Logger.d(this, "CommandController thread: " + Thread.currentThread().getName());
        mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * This only forgets pending list ids, so their replies are dropped in case CALLBACK_LIST. Requests
     * already sent keep running, and transfers are not touched.
     */
    public void cancel() {
        Logger.d(this, "cancel() : " + mListQueue);

        mListQueue.clear();
       
    }

    /**
     * List files request.
     *
     * @param urlPath
     */
    public void list(String urlPath) {
        // The id is queued before the message is sent, so the reply cannot arrive ahead of its
        // registration.
        if (isConnected(CommandType.CALLBACK_LIST)) {
            CommandRequest cr = new CommandRequest(mHost, urlPath);
            cr.putExtra("isThumb", false);
            mListQueue.add(cr.getId());
            Message m = mCommandHandler.obtainMessage();
            m.what = CommandType.LIST;
            m.obj = cr;
            m.sendToTarget();
        }
    }

    /**
     * List files request and do thumbnail request.
     *
     * @param urlPath
     */
    public void list(String urlPath, boolean isThumb) {
        if (isConnected(CommandType.CALLBACK_LIST)) {
            Logger.d(this, "mHost"+ mHost.getHostName() + " listThumb:" + urlPath);
            CommandRequest cr = new CommandRequest(mHost, urlPath);
            cr.putExtra("isThumb", isThumb);
            mListQueue.add(cr.getId());
            Message m = mCommandHandler.obtainMessage();
            m.what = CommandType.LIST;
            m.obj = cr;
            m.sendToTarget();
        }
    }

    /**
     * Upload file
     * @param localPath
     * @param urlPath
     */
    public void upload(String localPath, String urlPath, boolean isOverwrite) {
        if (isConnected(CommandType.CALLBACK_UPLOAD)) {
            // With overwrite, the existence check is skipped and the request goes straight to the
            // upload queue (case CALLBACK_UPLOAD). Otherwise an exist request tagged UPLOAD runs
            // first; see case CALLBACK_EXIST.
            if (isOverwrite) {
                CommandRequest cr = new CommandRequest(mHost, localPath);
                cr.setSecondUrl(urlPath);
                Message m = mHandler.obtainMessage();
                m.what = CommandType.CALLBACK_UPLOAD;
                m.obj = cr;
                m.sendToTarget();
            } else {
                CommandRequest cr=new CommandRequest(mHost,urlPath);
                cr.putExtra(DISPATCH_COMMAND, CommandType.UPLOAD);
                cr.putExtra("localPath", localPath);
                cr.putExtra("urlPath", urlPath);
                Message m=mCommandHandler.obtainMessage();
                m.what=CommandType.EXIST;
                m.obj=cr;
                m.sendToTarget();
            }
        }
    }
    
    public void upload(String localPath, String urlPath) {
    	upload(localPath, urlPath, false);
    }

    /**
     * Download file
     * @param urlPath
     * @param localPath
     */
    public void download(String urlPath, String localPath, boolean openAfterDownload) {
        Logger.d(this, "download urlPath= "+ urlPath + " to " + localPath );
        if (isConnected(CommandType.CALLBACK_DOWNLOAD)) {
            // A path ending in "/" is a folder. It goes to CommandHandler as LIST_ALL_FILES with
            // COMMON_SOURCE_PATH, so case CALLBACK_DOWNLOAD_FILES can map each resource to a local
            // subpath. A file goes straight to the download queue, as CALLBACK_DOWNLOAD_AND_OPEN
            // when it is to be opened afterwards.
            if(urlPath.endsWith("/")){
                CommandRequest cr = new CommandRequest(mHost, urlPath);
                cr.setSecondUrl(localPath);
                cr.putExtra(COMMON_SOURCE_PATH, urlPath);
                Message m = mCommandHandler.obtainMessage();
                m.what = CommandType.LIST_ALL_FILES;
                m.obj = cr;
                m.sendToTarget();
            }else{
                CommandRequest cr = new CommandRequest(mHost, urlPath);
                cr.setSecondUrl(localPath);
                Message m = mHandler.obtainMessage();
                if (openAfterDownload) {
                    m.what = CommandType.CALLBACK_DOWNLOAD_AND_OPEN;
                } else {
                    m.what = CommandType.CALLBACK_DOWNLOAD;
                }
                m.obj = cr;
                m.sendToTarget();
            }
        }
    }

    /**
     * Check file exist on WebDAV device
     * @param urlPath
     */
    public void exist(String urlPath) {
        if (isConnected(CommandType.CALLBACK_EXIST)) {
            CommandRequest cr = new CommandRequest(mHost, urlPath);
            Message m = mCommandHandler.obtainMessage();
            m.what = CommandType.EXIST;
            m.obj = cr;
            m.sendToTarget();
        }
    }

    /**
     * Create directoy on WebDAV device
     * @param urlPath
     */
    public void createDirectory(String urlPath) {
        // The path is checked for existence first. The DISPATCH_COMMAND CREATE_NEW_FOLDER tag and
        // "urlPath" let case CALLBACK_EXIST continue with the actual create.
        if (isConnected(CommandType.CALLBACK_CREATE_NEW_FOLDER)) {
            CommandRequest cr = new CommandRequest(mHost, urlPath);
            cr.putExtra(DISPATCH_COMMAND, CommandType.CREATE_NEW_FOLDER);
            cr.putExtra("urlPath", urlPath);
            Message m = mCommandHandler.obtainMessage();
            m.what =  CommandType.EXIST;
            m.obj = cr;
            m.sendToTarget();
        }
    }

    /**
     * Delete file or folder on device
     * @param urlPath
     */
    public void delete(String urlPath) {
        if (isConnected(CommandType.CALLBACK_DELETE)) {
            CommandRequest cr = new CommandRequest(mHost, urlPath);
            Message m = mCommandHandler.obtainMessage();
            m.what = CommandType.DELETE;
            m.obj = cr;
            m.sendToTarget();
        }
    }

    /**
     * Rename file
     * @param sourceUrlPath
     * @param destinationUrlPath
     */
    public void rename(String sourceUrlPath, String destinationUrlPath, boolean isOverwrite) {
        if (isConnected(CommandType.CALLBACK_RENAME)) {
            CommandRequest cr = new CommandRequest(mHost, sourceUrlPath);
            cr.setSecondUrl(destinationUrlPath);
            cr.setIsOverwrite(isOverwrite);
            Message m = mCommandHandler.obtainMessage();
            m.what = CommandType.RENAME;
            m.obj = cr;
            m.sendToTarget();
        }
    }

    /**
     * Download URL path to local storage
     */
    public void runDownloadTask() {
        Logger.w(this, " mDownloading... " + mDownloading);
        // Only one download runs at a time. mDownloading is set when a task starts (and again by
        // progress message NOTIFICATION_UPDATE) and cleared by NOTIFICATION_REMOVE, which calls
        // this method again to pull the next item. Items are taken in arrival order from the head
        // of the list.
        if(mDownloading){
            Logger.d(this, "close downloading...");
            return ;
        }else{
            Logger.w(this, " mDownloading.... " + mDownloading);
            DownloadItem downloadItem = null;
            // The list is locked for both adding and taking, because runDownloadTask is public and
            // can be called outside the handler.
            synchronized (mDownloadItems) {
                for (DownloadItem downloadItem2 : mDownloadItems) {
                    Logger.d(this, "  === " + downloadItem2.getSourcePath());
                }
                if (mDownloadItems.size() > 0) {
                    Logger.d(this, "mDownloadItems:" + mDownloadItems.size() + " items");
                    downloadItem = mDownloadItems.remove(0);
                }
                for (DownloadItem downloadItem2 : mDownloadItems) {
                    Logger.d(this, "  +++ " + downloadItem2.getSourcePath());
                }
            }
            if (downloadItem != null) {
                mDownloading = true;
                downloadTask = new DownloadTask(mHandler, downloadItem);
                downloadTask.execute("");
            }
        }
    }

    public void cancelDownUpload(){

        // Clearing both queues and resetting both flags lets the next runDownloadTask or
        // runUploadTask start from an empty state. cancel(true) is sent to any task created
        // earlier.
        mDownloadItems.clear();
        mUploadItems.clear();
        if(downloadTask!=null){        	
        	downloadTask.cancel(true);
        }
        Logger.d(this,"mDownloadItems:"+mDownloadItems.size() + " items");
        
        if(uploadTask!=null){        	
           uploadTask.cancel(true);
        }
        mDownloading=false;
        mUploading=false;
        Logger.d(this,"mUploadItems:"+mUploadItems.size() + " items");
    }
    
    public void runUploadTask(){
        // Uploads follow the same one-at-a-time rule as downloads: mUploading is set when a task
        // starts (and by NOTIFICATION_UPDATE) and cleared by NOTIFICATION_REMOVE.
        if(mUploading){
            Logger.d(this, "close uploading...");
            return ;
        }
        UploadItem uploadItem=null;
        

        synchronized (mUploadItems) {
            for(UploadItem uploadItem2 : mUploadItems){
                Logger.d(this, "  === " +uploadItem2.getSourcePath());
            }
            if(mUploadItems.size()>0){                
                uploadItem=mUploadItems.remove(0);
            }
            for(UploadItem uploadItem2 : mUploadItems){
                Logger.d(this, "  +++ " +uploadItem2.getSourcePath());
            }
        }
        if(uploadItem !=null){
            mUploading=true;
            uploadTask=new UploadTask(mHandler, uploadItem);
            uploadTask.execute("");
        }
    }
    
    /**
     * Result callback handle
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Replies run on the Looper of the thread that built the controller. DownloadNotification
            // codes carry DownloadItem progress and completion, and UploadNotification codes carry
            // the same for UploadItem.
            switch (msg.what) {

                case CommandType.CALLBACK_LIST:
                    Logger.d(this, "CommandController CommandType.CALLBACK_LIST thread: " + Thread.currentThread().getName());
                    WebDAVResponse webDAVResponse = (WebDAVResponse) msg.obj;

                    // The first resource is removed when its path equals the host root path.
                    // Otherwise it is shown as an "Up" entry of type UPDIR. A null or empty list
                    // passes through unchanged.
                    if (webDAVResponse.getDavResourceList() != null && webDAVResponse.getDavResourceList().size() > 0) {
                        DavResource topWebDAVResource = webDAVResponse.getDavResourceList().get(0);
                        if (topWebDAVResource.getPath().equals(mHost.getRootPath())) {
                            webDAVResponse.getDavResourceList().remove(0);
                        } else {
                            topWebDAVResource.setContentType(ContentType.UPDIR);
                            topWebDAVResource.setName("Up");
                        }
                    }

                    // A request carrying DISPATCH_COMMAND never reaches the list queue check
                    // below. Value CALLBACK_UPLOAD marks the refresh listing sent after an upload
                    // finishes (UploadNotification.NOTIFICATION_REMOVE); it reports to upload() with
                    // isTrue copied from isSuccess. Any other value ends handling without a callback.
                    if (webDAVResponse.getCommandResult() != null && webDAVResponse.getCommandResult().getCommandRequest() != null) {
                    	
                    	Integer dispatchCommand = (Integer) webDAVResponse.getCommandResult().getCommandRequest().getExtra(DISPATCH_COMMAND);

                        
                        if (dispatchCommand != null) {
                            switch (dispatchCommand) {
                                case CommandType.CALLBACK_UPLOAD:
                                	  Logger.d(this, "CommandController CommandType.CALLBACK_LIST --> CommandType.CALLBACK_UPLOAD");                  	   
                                	  webDAVResponse.getCommandResult().setIsTrue(webDAVResponse.getCommandResult().isSuccess());                                      
                                      mWebDAVCallbackListener.upload(webDAVResponse);
                                      return;
                                default:
                                      return;
                            }
                        }
                    }

                    Integer id = new Integer(webDAVResponse.getId());
                    Logger.d(this, "CommandController CommandType.CALLBACK_LIST id: " + id);
                    // Only responses whose request id is still queued are delivered. cancel()
                    // empties the queue, so replies to lists requested before it are dropped here.
                    if (mListQueue.contains(id)) {
                        Logger.d(this, "CommandController CommandType.CALLBACK_LIST done");
                        // id is an Integer, so this is List.remove(Object) and removes the value.
                        // Passed as an int, it would remove by index instead.
                        mListQueue.remove(id);



                        // Every id in mListQueue comes from list(), which always sets "isThumb",
                        // so this unboxing has a value to read.
                        if(!(Boolean) webDAVResponse.getCommandResult().getCommandRequest().getExtra("isThumb")){
                            mWebDAVCallbackListener.list(webDAVResponse);
                        }else{
                            mWebDAVCallbackListener.listThumb(webDAVResponse);
                        }
                    }

                    // Responses with id -1 reach list() whether or not they were queued.
                    if (id == -1) {
                        mWebDAVCallbackListener.list(webDAVResponse);
                    }

                    Logger.d(this, "CommandController CommandType.CALLBACK_LIST listQueue: " + mListQueue);
                    break;

                case CommandType.CALLBACK_DOWNLOAD:
                    Logger.d(this, "CommandController CommandType.CALLBACK_DOWNLOAD thread: " + Thread.currentThread().getName());
                    // Without a network, isConnected posts its N99 response here instead of a
                    // request; it goes to download() and nothing is queued.
                    if (msg.obj instanceof WebDAVResponse) {
                        mWebDAVCallbackListener.download((WebDAVResponse) msg.obj);
                        break;
                    }
                    CommandRequest cr = (CommandRequest) msg.obj;
                    synchronized (mDownloadItems) {
                        DownloadItem downloadItem = new DownloadItem(UrlUtil.getUrlPath(mHost.getHostName(), mHost.getPort(), cr.getUrl()),
                                cr.getSecondLocalPath(), mHost.getAuthorization());
                        mDownloadItems.add(downloadItem);
                    }
                    runDownloadTask();
                    break;


                case CommandType.CALLBACK_DOWNLOAD_FILES:
                    Logger.d(this, "CommandController CommandType.CALLBACK_DOWNLOAD_FILES thread: " + Thread.currentThread().getName());
                    WebDAVResponse filesResponse = (WebDAVResponse) msg.obj;
                    // A walk that failed on a listing goes to download() and queues nothing.
                    if (!filesResponse.isSuccess()) {
                        mWebDAVCallbackListener.download(filesResponse);
                        break;
                    }
                    synchronized (mDownloadItems) {
                    	
                        for (DavResource davResource : filesResponse.getDavResourceList()) {
                            Logger.d(this, "davResource: "+davResource.getPath());
                        	CommandRequest downloadRequest = filesResponse.getCommandResult().getCommandRequest();
                            // Example: COMMON_SOURCE_PATH "/share/pics/", resource path
                            // "/share/pics/a/b.jpg" and local folder "/sdcard/Download/" give
                            // subpath "a/b.jpg" and target "/sdcard/Download/a/b.jpg".
                            // String.replace removes every occurrence of the source path, not only
                            // the leading one.
                            String subpath = UrlUtil.getPath(davResource.getPath()).replace((String)downloadRequest.getExtra(COMMON_SOURCE_PATH), "");
                            String targetLocalPath = downloadRequest.getSecondLocalPath() + subpath;
                            // Each computed target must stay under the chosen local folder.
                            // Entries that would resolve elsewhere are logged and left out of the
                            // queue, and the rest of the folder still downloads.
                            if (!isInsideFolder(downloadRequest.getSecondLocalPath(), targetLocalPath)) {
                                Logger.w(this, "skip resource outside download folder: " + davResource.getPath());
                                continue;
                            }
                            DownloadItem downloadItem = new DownloadItem(UrlUtil.getUrlPath(mHost.getHostName(), mHost.getPort(), davResource.getPath()),
                                    targetLocalPath, mHost.getAuthorization());
                            mDownloadItems.add(downloadItem);  
                        }
                    }
                    runDownloadTask();
                    break;

                case CommandType.CALLBACK_UPLOAD:
                    // The N99 response of isConnected goes to upload(), as in case CALLBACK_DOWNLOAD.
                    if (msg.obj instanceof WebDAVResponse) {
                        mWebDAVCallbackListener.upload((WebDAVResponse) msg.obj);
                        break;
                    }
                    CommandRequest cr1 = (CommandRequest) msg.obj;
                    synchronized (mUploadItems) {
                        UploadItem uploadItem = new UploadItem(mHost, cr1.getUrlLocalPath(), UrlUtil.getUrlPath(mHost.getHostName(), mHost.getPort(), cr1.getSecondUrl()), mHost.getAuthorization());
                        mUploadItems.add(uploadItem);
                    }
                    runUploadTask();
                    break;

                case CommandType.CALLBACK_EXIST:
                    Logger.d(this, "CommandController CommandType.CALLBACK_EXIST thread: " + Thread.currentThread().getName());
                    WebDAVResponse existResponse = (WebDAVResponse) msg.obj;
                    CommandRequest existRequest = existResponse.getCommandResult().getCommandRequest();
                    Integer dispatchCommand = null ;
                    if(existRequest!=null){
                        dispatchCommand = (Integer) existRequest.getExtra(DISPATCH_COMMAND);
                    }


                    // createDirectory() and upload() without overwrite both start with an
                    // existence check tagged by DISPATCH_COMMAND. For a directory, an existing
                    // path fails with C01. Otherwise the create request (CREATE_NEW_FOLDER) is sent for the
                    // saved "urlPath".
                    if(dispatchCommand != null && dispatchCommand == CommandType.CREATE_NEW_FOLDER ){
                        if (existResponse.isTrue()) {
                            Logger.d(this, "checkpoint destination exists! show error message");
                            CommandResult createResult = existResponse.getCommandResult();
                            createResult.setErrorCode(WebDAVErrorHandler.C01);
                            createResult.setSuccess(false);
                            createResult.setIsTrue(false);
                            mWebDAVCallbackListener.createDirectory(existResponse);
                        }else{
                            Logger.d(this, "checkpoint you can create directory now!!");
                        	 CommandRequest cr5 =new CommandRequest(mHost, (String)existRequest.getExtra("urlPath"));
                             Logger.d(this, "checkpoint urlPath is: "+existRequest.getExtra("urlPath"));
                             Message m=mCommandHandler.obtainMessage();
                             m.what=CommandType.CREATE_NEW_FOLDER;
                             m.obj=cr5;
                             m.sendToTarget();
                        }
                    }
                    // For an upload, an existing destination fails with F01. Otherwise the request
                    // is rebuilt from the saved paths and posted as CALLBACK_UPLOAD to queue the upload, the
                    // same route an overwrite upload takes.
                    else if(dispatchCommand != null  && dispatchCommand == CommandType.UPLOAD  ){
                          if(existResponse.isTrue() ){
                                CommandResult uploadResult = existResponse.getCommandResult();
                                uploadResult.setErrorCode(WebDAVErrorHandler.F01);
                                uploadResult.setSuccess(false);
                                uploadResult.setIsTrue(false);
                                mWebDAVCallbackListener.upload(existResponse);
                            }else{
                                String urlPath = (String)existRequest.getExtra("urlPath");
                                String localPath = (String)existRequest.getExtra("localPath");
                                CommandRequest cr2 = new CommandRequest(mHost, localPath);
                                cr2.setSecondUrl(urlPath);
                                Message m1 = mHandler.obtainMessage();
                                m1.what = CommandType.CALLBACK_UPLOAD;
                                m1.obj = cr2;
                                m1.sendToTarget();
                            }
                    }
                    else{
                        mWebDAVCallbackListener.exist((WebDAVResponse) msg.obj);
                        mWebDAVCallbackListener.login((WebDAVResponse) msg.obj);
                    }

                    
                    break;

                case CommandType.CALLBACK_CREATE_NEW_FOLDER:
                    Logger.d(this, "checkpoint CommandController CommandType.CALLBACK_CREATE_NEW_FOLDER thread: " + Thread.currentThread().getName());
                    WebDAVResponse createResponse = (WebDAVResponse) msg.obj;
                    // A result without its request (the N99 of isConnected or a failed command) is
                    // reported and no folder is refreshed.
                    if (createResponse.getCommandResult().getCommandRequest() == null) {
                        mWebDAVCallbackListener.createDirectory(createResponse);
                        break;
                    }
                    // Example: a new folder "/share/docs/new" refreshes "/share/docs/"; the "+ 1"
                    // keeps the trailing slash.
                    String currentDirectory = createResponse.getCommandResult().getCommandRequest().getUrl();
                    mWebDAVCallbackListener.createDirectory(createResponse);
                    Logger.d(this, "New folderPath:" + currentDirectory.substring(0, currentDirectory.lastIndexOf("/")));
                    // Refresh the parent folder of the new directory
                    CommandController.this.list(currentDirectory.substring(0, currentDirectory.lastIndexOf("/") + 1));
                    break;

                case CommandType.CALLBACK_DELETE:
                    Logger.d(this, "CommandController CommandType.CALLBACK_DELETE thread: " + Thread.currentThread().getName());
                    mWebDAVCallbackListener.delete((WebDAVResponse) msg.obj);
                    break;

                case CommandType.CALLBACK_RENAME:
                    Logger.d(this, "CommandController CommandType.CALLBACK_RENAME thread: " + Thread.currentThread().getName());
                    mWebDAVCallbackListener.rename((WebDAVResponse) msg.obj);
                    break;

                case CommandType.CALLBACK_DOWNLOAD_AND_OPEN:
                    Logger.d(this, "CommandController CommandType.CALLBACK_DOWNLOAD_AND_OPEN thread: " + Thread.currentThread().getName());
                    CommandRequest openRequest = (CommandRequest) msg.obj;
                    synchronized (mDownloadItems) {
                        DownloadItem downloadItem = new DownloadItem(UrlUtil.getUrlPath(mHost.getHostName(), mHost.getPort(), openRequest.getUrl()),
                                openRequest.getSecondLocalPath(), mHost.getAuthorization());
                        downloadItem.openAfterDownload = true;
                        mDownloadItems.add(downloadItem);
                    }
                    runDownloadTask();
                    break;
                    
                case DownloadNotification.NOTIFICATION_UPDATE:
                    
                    DownloadItem dLitem = (DownloadItem)msg.obj;
                    mDownloading=true;
                    mWebDAVCallbackListener.progressupdate(dLitem.getProgress(), dLitem.getSourcePath());
                    break;
                    
                case DownloadNotification.NOTIFICATION_REMOVE:
                    DownloadItem item = (DownloadItem)msg.obj;
                    Logger.d(this, "DownloadNotification.NOTIFICATION_REMOVE progress: " + item.getProgress() + ", " + item.getFileName());

                    // The file is opened from the default download folder by its name. The
                    // extension comes from the encoded name. Uri.encode leaves "." as is, so
                    // "report.pdf" gives "pdf", and a name with no dot yields the whole name. A
                    // failed download reports A01 to download() and opens nothing.
                    if (item.getErrorMsg() != null) {
                        mWebDAVCallbackListener.download(new WebDAVResponse(new CommandResult(WebDAVErrorHandler.A01)));
                    } else if (item.openAfterDownload) {
                        String encodeFileName = null;
                        try {
                            encodeFileName = Uri.encode(item.getFileName());
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                        File downloadFILE = new File(FileUtils.getDefaultDownloadPath() + item.getFileName());
                        URL downloadURL = null;
                        try {
                            downloadURL = new URL("file://" + FileUtils.getDefaultDownloadPath() + encodeFileName);
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        }

                        Intent myIntent = new Intent();
                        myIntent.setAction(android.content.Intent.ACTION_VIEW);
                        MimeTypeMap mime = MimeTypeMap.getSingleton();

                        String ext=encodeFileName.substring(encodeFileName.lastIndexOf(".") + 1);
                        String type = mime.getMimeTypeFromExtension(ext);
                        myIntent.setDataAndType(Uri.fromFile(downloadFILE), type);
                        myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        mContext.startActivity(myIntent);
                    }

                    // All downloads share DownloadNotification.NOTIFICATION_ID, so finishing one removes it. A
                    // progress of -100 tells the listener this source is done before the next item
                    // starts.
                    mNotificationManager.cancel(DownloadNotification.NOTIFICATION_ID);
                    mNotificationMap.remove(Integer.valueOf(DownloadNotification.NOTIFICATION_ID));
                    
                    mDownloading=false;
                    Logger.w(this, " mDownloading.. " + mDownloading);
                    mWebDAVCallbackListener.progressupdate(-100, item.getSourcePath());
                    runDownloadTask();
                    Logger.d(this, "hashmap size: " + mNotificationMap.size());
                    break;
                    
                case UploadNotification.NOTIFICATION_UPDATE:
                    UploadItem upLoadItem = (UploadItem)msg.obj;
                    Logger.d(this, "UploadNotification.NOTIFICATION_UPDATE progress: " + upLoadItem.getProgress() + ", " + upLoadItem.getFileName());
                    mWebDAVCallbackListener.progressupdate(upLoadItem.getProgress(), upLoadItem.getSourcePath());
                    mUploading=true;
                    break;
                case UploadNotification.NOTIFICATION_REMOVE:
                    UploadItem upLoadItem1 = (UploadItem)msg.obj;
                    Logger.d(this, "UploadNotification.NOTIFICATION_REMOVE progress: " + upLoadItem1.getProgress() + ", " + upLoadItem1.getFileName() + ", " + upLoadItem1.getDestinationPath());
                    String path = UrlUtil.getPath(UrlUtil.removeHTTPandHost(upLoadItem1.getDestinationPath()));
                    Logger.i(this, "UploadNotification.NOTIFICATION_REMOVE path: " + path);
                    // The destination folder is listed with DISPATCH_COMMAND CALLBACK_UPLOAD so case
                    // CALLBACK_LIST turns the listing into the upload() callback. This request is not
                    // added to mListQueue.
                    CommandRequest cr3 = new CommandRequest(mHost, path);
                    cr3.putExtra(DISPATCH_COMMAND, CommandType.CALLBACK_UPLOAD);
                    Message m = mCommandHandler.obtainMessage();
                    m.what = CommandType.LIST;
                    m.obj = cr3;
                    // A failed upload reports A01 to upload() instead of listing the folder.
                    if (upLoadItem1.getErrorMsg() == null) {
                        m.sendToTarget();
                    } else {
                        mWebDAVCallbackListener.upload(new WebDAVResponse(new CommandResult(WebDAVErrorHandler.A01)));
                    }
                    mWebDAVCallbackListener.progressupdate(-100, upLoadItem1.getSourcePath());
                    mNotificationManager.cancel(UploadNotification.NOTIFICATION_ID);
                    mNotificationMap.remove(Integer.valueOf(UploadNotification.NOTIFICATION_ID));
                    mUploading=false;
                    runUploadTask();
                    Logger.d(this, "hashmap upload size: " + mNotificationMap.size());
                    break;
            }
        }
    };
    
    private Map<Integer, Notification> mNotificationMap = new HashMap<Integer, Notification>();
    NotificationManager mNotificationManager;

    /**
     * Canonical paths resolve ".", ".." and links before comparing, so "/sdcard/Download/../x" is
     * judged by where it really lands. The trailing separator on the prefix keeps
     * "/sdcard/Download2/f" from matching base "/sdcard/Download". A null base becomes an empty
     * path, which resolves against the working directory. Any IOException counts as outside, so
     * the caller skips that item.
     */
    private static boolean isInsideFolder(String baseFolder, String targetPath) {
        try {
            String base = new File(baseFolder == null ? "" : baseFolder).getCanonicalPath();
            String target = new File(targetPath).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Check network status
     *
     * @param pCommandCallbackParam callback message to send when there is no network
     * @return true connect false disconnect
     */
    private boolean isConnected(int pCommandCallbackParam) {
        // Without a network, an N99 result naming the host is posted to mHandler under the given
        // code, and the request is not sent.
        boolean isConnected = true;
        if (!NetworkUtil.isConnected(mContext)) {
            Logger.d(this, "There is no network!!!");
            CommandResult commandResult = new CommandResult(WebDAVErrorHandler.N99);
            commandResult.putErrorData(WebDAVErrorHandler.N99_HOST, mHost.getHostName());
            WebDAVResponse response = new WebDAVResponse(commandResult );
            Message m = mHandler.obtainMessage();
            m.what = pCommandCallbackParam;
            m.obj = response;
            m.sendToTarget();
            isConnected = false;
        }
        return isConnected;
    }
}
