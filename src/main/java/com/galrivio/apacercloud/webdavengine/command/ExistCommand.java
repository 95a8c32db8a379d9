package com.galrivio.apacercloud.webdavengine.command;

import android.os.Handler;

import com.galrivio.apacercloud.webdavengine.model.CommandRequest;
import com.galrivio.apacercloud.webdavengine.model.CommandResult;
import com.galrivio.apacercloud.webdavengine.model.Request;

/**
 * The command for checking file or directory is exist. Extends {@link com.galrivio.apacercloud.webdavengine.command.CommandRunnable}
 * and send a list command to webdav server to check the existence.
 * 
 */
public class ExistCommand extends CommandRunnable{

	/**
	 * This is a fixed read timeout. It ignores the host's configured timeout.
	 */
	private static final int SOCKET_TIMEOUT = 5000;
	
	public ExistCommand(Handler handler, CommandRequest commandRequest) {
		super(handler, commandRequest);
		
		setTimeout( SOCKET_TIMEOUT );
	}

	@Override
	public String getRequestString(Request request) {
		// Existence is checked by sending a list request. Only the response status decides the
		// result, because the body is not read.
		return request.list( mCommandRequest.getUrl() );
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
