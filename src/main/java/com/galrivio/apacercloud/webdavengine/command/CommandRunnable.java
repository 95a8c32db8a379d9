package com.galrivio.apacercloud.webdavengine.command;

import android.os.Handler;
import android.os.Message;

import com.galrivio.apacercloud.utils.Logger;
import com.galrivio.apacercloud.webdavengine.WebDAVErrorHandler;
import com.galrivio.apacercloud.webdavengine.model.CommandRequest;
import com.galrivio.apacercloud.webdavengine.model.CommandResult;
import com.galrivio.apacercloud.webdavengine.model.Request;
import com.galrivio.apacercloud.webdavengine.model.Response;
import com.galrivio.apacercloud.webdavengine.model.ResponseField;
import com.galrivio.apacercloud.webdavengine.model.ResponseStatus;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * The base class implement Runnable. It provides a HTTP client to send a WebDAV request over a socket and receive
 * the server response. Subclass must override {@link #getRequestString(com.galrivio.apacercloud.webdavengine.model.Request)}
 * to define the HTTP request content, and may override
 * {@link #setResult(android.os.Message, com.galrivio.apacercloud.webdavengine.model.Response)} to handle the server response.
 * 
 */
public abstract class CommandRunnable implements Runnable {

	/** Request command */
	CommandRequest mCommandRequest;
	
	/** Handler that receives the result message */
	Handler mHandler;
	
	/**
	 * Socket read timeout in milliseconds. It stays 5000 unless setTimeout is called before run,
	 * because it is applied when the socket is opened.
	 */
	int mTimeout = 5000;
	
	/** BUFFER_SIZE for HTTP header temporal storage */
	private static final int BUFFER_SIZE = 4096;
	
	/**
	 * constructor, set the handler and the request object.
	 * 
	 * @param handler Handler receiving the result.
	 * @param commandRequest Request command object.
	 */
	public CommandRunnable( Handler handler, CommandRequest commandRequest ) {
		// Set handler
		this.mHandler = handler;
		// Set command request
		this.mCommandRequest = commandRequest;
		
	}

	/**
	 * Override this method to read the data content in the HTTP body. By default, does nothing.
	 * 
	 * @param message Command send back message.
	 * @param bis The server HTTP response InputStream.
	 * @param response The HTTP header response object.
	 * @throws IOException
	 */
	public void handleResponseBody(Message message, BufferedInputStream bis,
			Response response) throws IOException {
		// Default do nothing
		return;
	}

	/**
	 * Handle the server response to decide success or failed result. The success result handled by
	 * {@link #getSuccessResult()} and failed result handled by {@link #getFailResult()}.
	 * 
	 * @param message Command send back message.
	 * @param response The HTTP header response object.
	 */
	public void setResult(Message message, Response response) {
		// Server response status successful
		if (response.getStatus() == ResponseStatus.Successful) {
			// Redefine the success result
			message.obj = getSuccessResult();
		} else {
			// Redefine the fail result
			message.obj = getFailResult();
		}
	}

	/**
	 * Return the success result (HTTP request success).
	 * 
	 * @return Request success command result.
	 */
	public abstract CommandResult getSuccessResult();
	
	/**
	 * Return the fail result (HTTP request failed).
	 * 
	 * @return Request failed command result.
	 */
	public abstract CommandResult getFailResult();
	
	/**
	 * Get the webdav server http request string. Subclass or instance need to  override this method and return request
	 * sent by the HTTP client in the {@link #run()} method.
	 * 
	 * @param request HTTP request objcet.
	 * @return Command in HTTP request.
	 */
	public abstract String getRequestString(Request request);
	
	/**
	 * Set the socket read time out.
	 */
	public void setTimeout(int timeout) {
		// Takes effect only if called before run. Per Socket.setSoTimeout, 0 means reads never
		// time out.
		mTimeout = timeout;
	}
	
	@Override
	public void run() {
		
		Logger.d( this, "thread: " + Thread.currentThread().getName() );
		
		// Define return message
		int msgCommand = mCommandRequest.getCallbackCommandType();
		// The message is obtained before connecting so that every outcome, errors included, is
		// delivered by the single send in the finally block.
		Message msg = mHandler.obtainMessage( msgCommand );
		
		// Define HTTP client 
		Socket clientSocket = null;
		BufferedInputStream br = null;
		BufferedWriter bw = null;
		
		// This outer try exists for the finally below. An unchecked exception still reaches it, so
		// the message is then sent with obj left unset.
		try {
			// Send request to server
			try {
				// get host by name
				InetAddress inetAddr = InetAddress.getByName( mCommandRequest.getHost().getHostName() );
				// The constructor connects. mTimeout is set afterwards and only bounds reads, not
				// the connect itself.
				clientSocket = new Socket( inetAddr, mCommandRequest.getHost().getPort() );
				clientSocket.setSoTimeout(mTimeout);
				// An unsupported charset name would raise UnsupportedEncodingException, which is
				// reported as E01.
				bw = new BufferedWriter(new OutputStreamWriter(clientSocket.getOutputStream(), "UTF8"));
				br = new BufferedInputStream(clientSocket.getInputStream());
				
				// Build request header string
				Request request = new Request();
				request.setHost( mCommandRequest.getHost().getHostName() + ":" + mCommandRequest.getHost().getPort() );
				request.setAuthorization( mCommandRequest.getHost().getAuthorization() );
				
				// Send request to server
				String requestStr = getRequestString( request );
				bw.write(requestStr);
				bw.flush();
				
				// Read response header until the empty line (CRLF CRLF)
				byte[] result = new byte[ BUFFER_SIZE ];
				int index = 0;
				// The header is read one byte at a time so that the body stays unread in br for
				// handleResponseBody. Reading stops at CRLF CRLF or after BUFFER_SIZE bytes, and
				// in the second case index ends at 4096.
				for( index = 0; index < BUFFER_SIZE; index ++ ) {
					byte bt = (byte) br.read();
					result[ index ] = bt;
					if( index > 4 ) {
						// 13 and 10 are CR and LF. On break, index points at the final LF, so the
						// copy below omits that byte. For example, "HTTP/1.1 200 OK\r\n\r\n"
						// breaks at index 18 and 18 bytes are kept.
						if( 13 == result[ index - 3 ] && 10 == result[ index - 2 ] && 13 == result[ index - 1 ] && 10 == result[ index ] ) {
							break;
						}
					}					
				}
				
				// Copy result to new array
				byte[] headerBytes = new byte[ index ];
				System.arraycopy(result, 0, headerBytes, 0, index);
				
				// Decoded with the platform default charset.
				String header = new String( headerBytes );
				String[] resultStr = header.split( "\r\n" );
				Response response = null;
				for( String line : resultStr ) {
					// Only the first line is treated as the status line. Every later line is
					// matched against the header fields.
					if( response == null ) {
						response = new Response();
						String firstLine = resultStr[ 0 ];
						String[] firstLineArray = firstLine.split( " " );
						// A status line needs at least a protocol and a status code.
						if( firstLineArray.length < 2 ) {
							throw new IOException( "Malformed status line: " + firstLine );
						}
						
						// Protocol field
						response.setProtocol( firstLineArray[ 0 ] );
						
						// Status code field
						response.setStatusCode( firstLineArray[ 1 ] );
						
						// Description field
						StringBuilder sb = new StringBuilder();
						// The description is rebuilt from token 2 onward, joined by single spaces,
						// so "HTTP/1.1 404 Not Found" gives "Not Found". With only two tokens, the
						// last token is the code itself, so "HTTP/1.1 200" gives "200".
						sb.append( firstLineArray[ firstLineArray.length - 1 ] );
						for( int j = firstLineArray.length - 2; j >= 2; j -- ) {
							sb.insert( 0, " " );
							sb.insert( 0, firstLineArray[ j ] );
						}
						response.setDescription( sb.toString() );
					} else {
						for( ResponseField responseField : ResponseField.values() ) {
							// Field names are matched by prefix. A value is taken only up to a
							// second ": ", if one is present.
							if( line.startsWith( responseField.getFieldName() ) ) {
								String[] fieldParts = line.split( ": " );
								if( fieldParts.length > 1 ) {
									response.setField( responseField, fieldParts[ 1 ] );
								}
							}
						}
					}
				}
				
				// Let the subclass read the response body
				handleResponseBody( msg, br, response );
				
				// Set the result
				setResult( msg, response );
			} catch (UnknownHostException e) {
				// Can not connect to the host name
				CommandResult commandResult = new CommandResult( WebDAVErrorHandler.N03 );
				// Each error code is paired with error data keys carrying that code's prefix.
				commandResult.putErrorData( WebDAVErrorHandler.N03_HOST, mCommandRequest.getHost().getHostName() );
				msg.obj = commandResult;
				
				// Printout the log
				e.printStackTrace();
			} catch (SocketTimeoutException e) {
				// TimeoutException
				msg.obj = new CommandResult( WebDAVErrorHandler.N02 );
				
				// Printout the log
				e.printStackTrace();
			} catch (SocketException e) {
				// Socket error
				CommandResult commandResult = new CommandResult( WebDAVErrorHandler.N01 );
				// SocketException is caught after SocketTimeoutException and before the generic
				// IOException. Connection failures therefore report N01 with host and port, and
				// other read failures report A01.
				commandResult.putErrorData( WebDAVErrorHandler.N01_HOST, mCommandRequest.getHost().getHostName() );
				commandResult.putErrorData( WebDAVErrorHandler.N01_PORT, String.valueOf( mCommandRequest.getHost().getPort() ) );
				msg.obj = commandResult;
				
				// Printout the log
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				// Can not get output stream
				msg.obj = new CommandResult( WebDAVErrorHandler.E01 );
				
				// Printout the log
				e.printStackTrace();
			} catch (IOException e) {
				// IOException
				msg.obj = new CommandResult( WebDAVErrorHandler.A01 );
				
				// Printout the log
				e.printStackTrace();
			}
		} finally {
			// Close socket
			if( clientSocket != null ) {
				// Each close is guarded on its own, so one failure neither skips the other closes
				// nor skips sending the result.
				try {
					clientSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			// Close InputStream
			if( br != null ) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			// Close OutputStream
			if( bw != null ) {
				try {
					bw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			// Send result
			msg.sendToTarget();
		}
	}

}
