/*
 * Sends a list request for the request URL and reads the whole XML body. It splits the body into
 * one DavResource per "<D:response>" element, adds any list passed in the "davList" extra, sorts
 * the result and stores it in the message. The list is placed in message.obj by
 * handleResponseBody, so setResult is overridden to do nothing and the success and fail results
 * are never used.
 */
package com.galrivio.apacercloud.webdavengine.command;

import android.os.Handler;
import android.os.Message;

import com.galrivio.apacercloud.utils.Logger;
import com.galrivio.apacercloud.webdavengine.DavResource;
import com.galrivio.apacercloud.webdavengine.model.CommandRequest;
import com.galrivio.apacercloud.webdavengine.model.CommandResult;
import com.galrivio.apacercloud.webdavengine.model.Request;
import com.galrivio.apacercloud.webdavengine.model.Response;
import com.galrivio.apacercloud.webdavengine.model.ResponseField;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The command for listing files in the server path. Extends {@link com.galrivio.apacercloud.webdavengine.command.CommandRunnable} and
 * send a "list" command to webdav server and handle  the xml content response.
 *
 */
public class ListCommand extends CommandRunnable {
	
	private static final int BUFFER_SIZE = 4096;
	
	public ListCommand( Handler handler, CommandRequest commandRequest ) {
		super(handler, commandRequest);
		
		setTimeout(mCommandRequest.getHost().getTimeout());
	}

	@Override
	public void handleResponseBody(Message message, BufferedInputStream bis, Response response ) throws IOException {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		byte[] byteBuffer = new byte[ BUFFER_SIZE ];
		int readLength;
		boolean forceClose = false;
		
		Logger.d(this, " contentLength: " + response.getIntField( ResponseField.ContentLength ) );
		
		try {
		// Reads in chunks of up to 4096 bytes. For example, with Content-Length 6000, a read of
		// 4096 bytes and then one of 1904 bytes brings the size to 6000. The stream is then
		// closed, so the next read throws instead of blocking on a connection the server may keep
		// open.
		while( ( readLength = bis.read( byteBuffer, 0, BUFFER_SIZE ) ) != -1 ) {
			byteArrayOutputStream.write( byteBuffer, 0, readLength );
			
			// Close the stream once the whole body is read; the next read then fails and ends the loop
			if( byteArrayOutputStream.size() == response.getIntField( ResponseField.ContentLength ) ) {
				Logger.d( this, "force close." );
				forceClose = true;
				bis.close();
			}
		}
		} catch( IOException io ) {
			// An exception after the forced close is the expected way out of the loop. Any other
			// IO error is rethrown, and run() turns it into an A01 error result.
			if( !forceClose ) {
				io.printStackTrace();
				throw io;
			}
		}
		
		byteArrayOutputStream.flush();
		
		byte[] resultByte = byteArrayOutputStream.toByteArray();
		
		if( byteArrayOutputStream != null ) {
			byteArrayOutputStream.close();
		}
		
		List<DavResource> davResourceList = new ArrayList<DavResource>();
		
		// Decoded with the platform default charset; line breaks are removed before splitting so
		// each element sits on one string.
		String result = new String( resultByte );
		if( result.length() > 0 ) {
			// Divide response data
			String[] davStrArray = result.replace("\r", "").replace("\n", "").split( "<D:response>" );
			
			// Element 0 is the text before the first "<D:response>" tag, so resources start at
			// index 1. If the case-sensitive tag never appears, no resource is added.
			if( davStrArray.length > 1 ) {
				for( int i = 1; i < davStrArray.length; i ++ ) {
					DavResource davRes = new DavResource( mCommandRequest.getHost().getHostName(), 
							mCommandRequest.getHost().getPort(), davStrArray[ i ] );
					
					davResourceList.add( davRes );
				}
			}
		}
		
		// Get previous file list
		List<DavResource> previousDavList = (List<DavResource>) mCommandRequest.getExtra( "davList" );
		// Entries from an earlier request are merged without any duplicate check, and then sorted
		// together with the new ones.
		if( previousDavList != null ) {
			davResourceList.addAll( previousDavList );
		}
		
		// Sort davResourceList
		sortDavResourceList( davResourceList );
		
		message.obj = new CommandResult( davResourceList ).setCommandRequest(mCommandRequest);
	}
	
	@Override
	public void setResult(Message message, Response response) {
		// Do nothing	
	}
	
	/** Sort the DAV resource list: directories first, then by path depth, then by name */
	private void sortDavResourceList( List<DavResource> davList ) {
		
		Collections.sort( davList, new Comparator<DavResource>() {

			@Override
			public int compare(DavResource lhs, DavResource rhs) {
				// Starts at -1 and returns a result from one of three cases. For two entries of
				// the same kind, it compares path segment counts and falls back to a
				// case-insensitive name comparison when they match. A file compared with a
				// directory gives 1, so directories come first. For example, "/a/b/" splits into 3
				// segments and "/a/" into 2, so the deeper one sorts later.
				int result = -1;
				
				if( ( lhs.isDirectory() == rhs.isDirectory() ) ) {
					int l = lhs.getPath().split("/").length;
					int r = rhs.getPath().split("/").length;
					if( l == r ) {
						result = lhs.getName().compareToIgnoreCase( rhs.getName() );
					} else if( l > r ) {
						result = 1;
					}
				}
				
				if( !lhs.isDirectory() && rhs.isDirectory() ) {
					result = 1;
				}
				
				return result;
			}
		} );
	}

	/**
	 * Returns null because the overridden setResult never calls it.
	 */
	@Override
	public CommandResult getSuccessResult() {
		return null;
	}

	@Override
	public CommandResult getFailResult() {
		return null;
	}

	@Override
	public String getRequestString(Request request) {
		return request.list( mCommandRequest.getUrl() );
	}

}
