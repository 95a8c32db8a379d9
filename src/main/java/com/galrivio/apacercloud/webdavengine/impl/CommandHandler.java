/*
 * Runs WebDAV commands on worker threads and relays their results to another handler. Request
 * messages (LIST, EXIST, CREATE_NEW_FOLDER, LIST_ALL_FILES, DELETE, RENAME) carry a
 * CommandRequest. Each request is tagged with its matching CALLBACK_* code and handed, along with
 * this handler, to a command started on a fresh thread. CALLBACK_* messages carry a CommandResult,
 * which is wrapped in a WebDAVResponse and sent to the handler given at construction.
 * LIST_ALL_FILES loops: each listing result may start a listing of the next subdirectory, and only
 * the end of that walk is reported.
 */
package com.galrivio.apacercloud.webdavengine.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.galrivio.apacercloud.utils.Logger;
import com.galrivio.apacercloud.webdavengine.DavResource;
import com.galrivio.apacercloud.webdavengine.WebDAVResponse;
import com.galrivio.apacercloud.webdavengine.command.CommandRunnable;
import com.galrivio.apacercloud.webdavengine.command.CommandType;
import com.galrivio.apacercloud.webdavengine.command.CreateDirectoryCommand;
import com.galrivio.apacercloud.webdavengine.command.DeleteCommand;
import com.galrivio.apacercloud.webdavengine.command.ExistCommand;
import com.galrivio.apacercloud.webdavengine.command.ListCommand;
import com.galrivio.apacercloud.webdavengine.command.RenameCommand;
import com.galrivio.apacercloud.webdavengine.model.CommandRequest;
import com.galrivio.apacercloud.webdavengine.model.CommandResult;

import java.util.List;

public class CommandHandler extends Handler {

    private Context mContext;
    /**
     * Receives every response. Messages obtained from it run on its own looper, not on the looper
     * of this handler.
     */
    private Handler mHandler;

    public CommandHandler(Context context, Looper looper, Handler handler) {
        // Messages are handled on the given looper's thread, which need not be the thread building
        // this object, as the log below shows.
        super(looper);
        mContext = context;
        mHandler = handler;
        Logger.d(this, "CommandHandler thread: " + Thread.currentThread().getName());

    }

    @Override
    public void handleMessage(Message msg) {
        Logger.d(this, "msg.what: " + msg.what + ", thread: " + Thread.currentThread().getName());
        // A what code that matches no case is ignored, and no reply is sent.
        switch (msg.what) {

            // list request
            case CommandType.LIST: {
                Logger.d(this, "command result: " + msg.toString());

                // Request cases expect a CommandRequest in msg.obj. The request object is changed
                // here and then shared with the command.
                CommandRequest commandRequest = (CommandRequest) msg.obj;
                // The request carries the code its result is expected under, so the same
                // ListCommand class serves both LIST and LIST_ALL_FILES.
                commandRequest.setCallbackCommandType(CommandType.CALLBACK_LIST);

                CommandRunnable commandRunnable = new ListCommand(this, commandRequest);

                // Each request starts its own unpooled thread, so several commands can run at once
                // and their callbacks may arrive in any order.
                Thread thread = new Thread(commandRunnable);
                thread.start();
                break;
            }

            // exist request
            case CommandType.EXIST: {
                CommandRequest commandRequest = (CommandRequest) msg.obj;
                commandRequest.setCallbackCommandType(CommandType.CALLBACK_EXIST);
                CommandRunnable commandRunnable = new ExistCommand(this, commandRequest);
                Thread thread = new Thread(commandRunnable);
                thread.start();
                break;
            }

            // create new folder request
            case CommandType.CREATE_NEW_FOLDER: {
                Logger.d(this, "checkpoint doing CREATE_NEW_FOLDER");
                CommandRequest commandRequest = (CommandRequest) msg.obj;
                commandRequest.setCallbackCommandType(CommandType.CALLBACK_CREATE_NEW_FOLDER);
                CommandRunnable commandRunnable = new CreateDirectoryCommand(this, commandRequest);
                Thread thread = new Thread(commandRunnable);
                thread.start();
                break;
            }

            // list callback
            case CommandType.CALLBACK_LIST: {
                Logger.d(this,"command result: " + msg.toString());

                // CALLBACK_* cases expect msg.obj to be a CommandResult; anything else fails the
                // cast.
                CommandResult commandResult = (CommandResult) msg.obj;
                Logger.d(this, "CALLBACK_LIST "+ commandResult.isSuccess());
                Logger.d(this, ", "+commandResult.getDavResourceList());
                Logger.d(this, ", "+commandResult.getErrorCode());
                Logger.d(this, " thread:" + Thread.currentThread().getName());

                // obtainMessage targets mHandler, so sendToTarget delivers the response on that
                // handler's looper, under the same what code.
                Message message = mHandler.obtainMessage();
                message.what = CommandType.CALLBACK_LIST;
                message.obj = new WebDAVResponse(commandResult);
                message.sendToTarget();

                break;
            }

            // exist callback
            case CommandType.CALLBACK_EXIST: {
                CommandResult commandResult = (CommandResult) msg.obj;
                Logger.d(this, "CALLBACK_EXIST " + commandResult.isSuccess() + ", " + commandResult.isTrue() + ", " +
                        commandResult.getErrorCode() + " thread:" + Thread.currentThread().getName());

                Message message = mHandler.obtainMessage();
                message.what = CommandType.CALLBACK_EXIST;
                message.obj = new WebDAVResponse(commandResult);
                message.sendToTarget();
                break;
            }

            // create new folder callback
            case CommandType.CALLBACK_CREATE_NEW_FOLDER: {
                Logger.d(this,"checkpoint casting command result");
                CommandResult commandResult = (CommandResult) msg.obj;
                Logger.d(this, "CALLBACK_CREATE_NEW_FOLDER " + commandResult.isSuccess() + ", " + commandResult.isTrue() + ", " +
                        commandResult.getErrorCode() + " thread:" + Thread.currentThread().getName());

                Message message = mHandler.obtainMessage();
                message.what = CommandType.CALLBACK_CREATE_NEW_FOLDER;
                message.obj = new WebDAVResponse(commandResult);
                message.sendToTarget();
                break;
            }

            // list all files request
            case CommandType.LIST_ALL_FILES: {
                CommandRequest commandRequest = (CommandRequest) msg.obj;
                // This is the same ListCommand as case LIST, but tagged CALLBACK_LIST_ALL_FILES so
                // its result drives the walk below rather than a plain list callback.
                commandRequest.setCallbackCommandType(CommandType.CALLBACK_LIST_ALL_FILES);
                CommandRunnable commandRunnable = new ListCommand(this, commandRequest);

                Thread thread = new Thread(commandRunnable);
                thread.start();
                break;
            }

            // list all files callback: walks into the next directory or reports the result
            case CommandType.CALLBACK_LIST_ALL_FILES: {
                CommandResult commandResult = (CommandResult)msg.obj;
                // A failed result ends the walk and is reported as CALLBACK_DOWNLOAD_FILES below,
                // like a finished one.
                if (commandResult.isSuccess()) {
                    // This is the result's own list, so the removals below also change what is
                    // later reported.
                    List<DavResource> resources = commandResult.getDavResourceList();
                    // The first entry, the listed directory itself, is dropped.
                    if(resources.size() > 0) {
                        resources.remove(0);
                    }
                    for (DavResource resource : resources) {
                        Logger.d(this,"  "+resource.getContentType()+", "+resource.getPath()+", "+resource.isDirectory());
                    }
                    // Only the head of the remaining list is examined. A directory is listed next;
                    // a file, or nothing left, ends the walk.
                    if(resources.size() > 0){
                        // For example, a listing [/a/, /a/b/, x] becomes [/a/b/, x] after the
                        // drop. /a/b/ is a directory, so it is removed, [x] goes into the request
                        // as davList, and /a/b/ is listed next. A listing [/a/, x, /a/b/] becomes
                        // [x, /a/b/]; since x is a file, the walk ends and that list is reported.
                        DavResource resource = resources.get(0);
                        if(resource.isDirectory()) {
                            Logger.d(this," remove: "+resource.getPath());
                            resources.remove(0);
                            // Reuses the request held by the result, so the result must carry its
                            // request. The callback code is set again for the next round.
                            CommandRequest commandRequest = commandResult.getCommandRequest().setCallbackCommandType(CommandType.CALLBACK_LIST_ALL_FILES);
                            commandRequest.setUrl(resource.getPath());
                            // The remaining entries travel with the request under davList; this
                            // handler does not read them back.
                            commandRequest.putExtra("davList",resources);
                            CommandRunnable commandRunnable = new ListCommand(this, commandRequest);
                            Thread thread = new Thread(commandRunnable);
                            thread.start();
                            // This break leaves the switch, so no response is sent for this round.
                            // Only a later result that ends the walk is reported.
                            break;
                        }
                    }
                }
                Logger.d(this, "CALLBACK_LIST_ALL_FILES " + commandResult.isSuccess() + ", " + commandResult.getDavResourceList() + ", " +
                        commandResult.getErrorCode() + " thread:" + Thread.currentThread().getName());

                Message message = mHandler.obtainMessage();
                // The finished walk is reported as CALLBACK_DOWNLOAD_FILES, not
                // CALLBACK_LIST_ALL_FILES, unlike the other callbacks, which keep their code.
                message.what = CommandType.CALLBACK_DOWNLOAD_FILES;
                message.obj = new WebDAVResponse(commandResult);
                message.sendToTarget();

                Logger.d(this,"finish!!!");
                break;
            }

            // delete request
            case CommandType.DELETE: {
                CommandRequest commandRequest = (CommandRequest) msg.obj;
                commandRequest.setCallbackCommandType(CommandType.CALLBACK_DELETE);
                CommandRunnable commandRunnable = new DeleteCommand(this, commandRequest);
                Thread thread = new Thread(commandRunnable);
                thread.start();
                break;
            }

            // delete callback
            case CommandType.CALLBACK_DELETE: {
                CommandResult commandResult = (CommandResult) msg.obj;
                Logger.d(this, "CALLBACK_DELETE " + commandResult.isSuccess() + ", " + commandResult.isTrue() + ", " +
                        commandResult.getErrorCode() + " thread:" + Thread.currentThread().getName());

                Message message = mHandler.obtainMessage();
                // As with the other plain callbacks, the result is passed on under its own code,
                // wrapped in a WebDAVResponse.
                message.what = CommandType.CALLBACK_DELETE;
                message.obj = new WebDAVResponse(commandResult);
                message.sendToTarget();
                break;
            }

            // rename request
            case CommandType.RENAME: {
                CommandRequest commandRequest = (CommandRequest) msg.obj;
                commandRequest.setCallbackCommandType(CommandType.CALLBACK_RENAME);
                CommandRunnable commandRunnable = new RenameCommand(this, commandRequest);
                Thread thread = new Thread(commandRunnable);
                thread.start();
                break;
            }

            // rename callback
            case CommandType.CALLBACK_RENAME: {
                CommandResult commandResult = (CommandResult) msg.obj;
                Logger.d(this, "CALLBACK_RENAME " + commandResult.isSuccess() + ", " + commandResult.isTrue() + ", " +
                        commandResult.getErrorCode() + " thread:" + Thread.currentThread().getName());

                Message message = mHandler.obtainMessage();
                message.what = CommandType.CALLBACK_RENAME;
                message.obj = new WebDAVResponse(commandResult);
                message.sendToTarget();
                break;
            }
        }
    }
}
