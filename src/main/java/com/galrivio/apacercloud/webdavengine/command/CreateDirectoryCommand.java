/*
 * Sends a create-folder request for the request URL through the socket client inherited from
 * CommandRunnable and reports a boolean result. The inherited setResult picks success only when
 * the response status is Successful. Both outcomes carry the original CommandRequest back to the
 * handler.
 */
package com.galrivio.apacercloud.webdavengine.command;

import android.os.Handler;

import com.galrivio.apacercloud.webdavengine.model.CommandRequest;
import com.galrivio.apacercloud.webdavengine.model.CommandResult;
import com.galrivio.apacercloud.webdavengine.model.Request;

/**
 * The command for creating new folder. Extends {@link com.galrivio.apacercloud.webdavengine.command.CommandRunnable} and send a
 *  create new folder command to webdav server.
 * 
 */
public class CreateDirectoryCommand extends CommandRunnable{

	public CreateDirectoryCommand(Handler handler, CommandRequest commandRequest) {
		super(handler, commandRequest);
		
		// The host's timeout replaces the base default of 5000 ms and must be set before run()
		// opens the socket.
		setTimeout(mCommandRequest.getHost().getTimeout());
	}

	@Override
	public String getRequestString(Request request) {
		return request.createDirectory( mCommandRequest.getUrl() );
	}

	@Override
	public CommandResult getSuccessResult() {
		return new CommandResult( true ).setCommandRequest(mCommandRequest);
	}

	@Override
	public CommandResult getFailResult() {
		return new CommandResult( false ).setCommandRequest(mCommandRequest);
	}

}
