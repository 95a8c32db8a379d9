/*
 * Sends a rename request that moves the request URL to the second URL, with the overwrite flag
 * from the request. The inherited setResult reports a boolean outcome based on the response
 * status. Unlike CreateDirectoryCommand, the result does not carry the CommandRequest.
 */
package com.galrivio.apacercloud.webdavengine.command;

import android.os.Handler;

import com.galrivio.apacercloud.webdavengine.model.CommandRequest;
import com.galrivio.apacercloud.webdavengine.model.CommandResult;
import com.galrivio.apacercloud.webdavengine.model.Request;
import com.galrivio.apacercloud.webdavengine.utils.UrlUtil;

/**
 * The command for rename file or directory. Extends {@link com.galrivio.apacercloud.webdavengine.command.CommandRunnable} and send a
 *  rename command to webdav server.
 * 
 */
public class RenameCommand extends CommandRunnable{

	public RenameCommand(Handler handler, CommandRequest commandRequest) {
		super(handler, commandRequest);
		
		setTimeout(mCommandRequest.getHost().getTimeout());
	}

	@Override
	public String getRequestString(Request request) {
		// Only the source URL has its scheme and host removed by UrlUtil; the second URL is passed
		// unchanged.
		return request.rename( 
				UrlUtil.removeHTTPandHost( mCommandRequest.getUrl() ), 
				mCommandRequest.getSecondUrl(), 
				mCommandRequest.isOverwrite() 
				);
	}

	@Override
	public CommandResult getSuccessResult() {
		return new CommandResult( true );
	}

	@Override
	public CommandResult getFailResult() {
		return new CommandResult( false );
	}

}
