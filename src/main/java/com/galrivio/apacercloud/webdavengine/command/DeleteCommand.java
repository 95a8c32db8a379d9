package com.galrivio.apacercloud.webdavengine.command;

import android.os.Handler;

import com.galrivio.apacercloud.webdavengine.model.CommandRequest;
import com.galrivio.apacercloud.webdavengine.model.CommandResult;
import com.galrivio.apacercloud.webdavengine.model.Request;

/**
 * The command for delete file or directory. Extends {@link com.galrivio.apacercloud.webdavengine.command.CommandRunnable} and send a
 *  delete command to webdav server.
 * 
 */
public class DeleteCommand extends CommandRunnable{

	public DeleteCommand(Handler handler, CommandRequest commandRequest) {
		super(handler, commandRequest);
		
		// The timeout comes from the host settings rather than the 5000 ms default.
		setTimeout(mCommandRequest.getHost().getTimeout());
	}

	@Override
	public String getRequestString(Request request) {
		return request.delete( mCommandRequest.getUrl() );
	}

	@Override
	public CommandResult getSuccessResult() {
		// Unlike create-directory, the delete result does not carry the command request.
		return new CommandResult( true );
	}

	@Override
	public CommandResult getFailResult() {
		return new CommandResult( false );
	}

}
