/*
 * Holds the settings for one HTTP request (URL, method, body, headers, parameters, timeout,
 * redirect flag, port) together with its outcome (response bytes, status code, response headers,
 * timing, exception). Most fields are package-private, so other code in this package can read and
 * fill them directly. Headers and parameters come from two places, the Vectors filled by
 * add/remove calls and the optional maps, and getExtraHeaders and getParameters merge both into
 * arrays. Transient fields such as the connection, the extra lists and the exception are left out
 * when the object is serialized.
 */
package com.syvatro.mypermissions.managers.httpManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

@SuppressWarnings({"serial","ResultOfMethodCallIgnored"})
public final class HttpRequest implements Serializable {

	// Only this string body counts for hasBody and getBodyAsString; a stream given to
	// setBody(InputStream) goes to bodyAsInputStream instead.
	String								body;
	String 								method 		= "GET";
	// Starting as empty arrays lets the response getters return an empty stream or "" before any
	// response has been stored.
	byte[] 								responseByteArray = new byte[0];
	byte[] 								errorResponseByteArray = new byte[0];
    int									responseCode;
    // Default of 10 * 1000 = 10,000 milliseconds, changed through setConnectTimeout.
    int 								timeout 	= 10 * 1000;
    int 								timeTook 	= 0; //how long has it taken to run
    
    boolean 							autoRedirect;
    
    InputStream 						bodyAsInputStream;

    private transient Vector<HttpHeader> 	extraHeaders 		= new Vector<HttpHeader>();
    private transient Vector<HttpParameter>extraParameters 	= new Vector<HttpParameter>();
    private 		HashMap<String, String> headers;
    private 		HashMap<String, String> parameters;
    private String 							encoding;

    String port;

    transient public URL					finalUrl; //the url after redirects
    String 									url;
	transient HttpURLConnection  			connection;

    transient public long 	 				startTime;
	transient public long 					uploaded;
	
	private transient Throwable 			exception;

    // Starts empty, and setResponseHeaders swaps null for an empty map, so getResponseHeaders
    // never returns null.
    private Map<String, List<String>> 		responseHeaders = new HashMap<String, List<String>>();

	private final String 					name;
	public HttpRequest(String cName)
	{
		name = cName;
	}

	// Requests built without a name get the label "Nameless".
	public HttpRequest() {
		this("Nameless");
	}

	public final void addHeader(HttpHeader header) {extraHeaders.add(header);}
	public final void removeHeader(HttpHeader header){ extraHeaders.remove(header);}
	// Parameters are checked with equals before adding, so the same one is stored only once;
	// addHeader does no such check, so a header added twice appears twice.
	public final void addParameter(HttpParameter parameter) { if (!extraParameters.contains(parameter)) extraParameters.add(parameter);}
	public final void removeParameter(HttpParameter parameter) { extraParameters.remove(parameter);}
	public final void setMethod(String method) {this.method = method;}
	public void setBody(String body) { this.body = body;}
	public final int getResponseCode() {return responseCode;}
	// Each call wraps the same byte array in a new stream, so the response can be read more than
	// once.
	public final InputStream getResponseStream() {return new ByteArrayInputStream(responseByteArray);}

	// When encoding is set, it decodes with that charset; an unknown charset name prints the stack
	// trace and falls through to the platform default charset.
	public final String getResponseStreamAsString() {
		if (encoding != null) {
			try {
				return new String(responseByteArray, encoding);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return new String(responseByteArray);
	}

	// Returns the stored array itself, so a caller that changes it also changes what later getters
	// return.
	public final byte[] getResponseStreamAsByteArray() {return responseByteArray;}

	public final String getUrl() {return url;}
	public final void setUrl(String url) {this.url = url;}
	public final void setConnectTimeout(int timeOutMillis) {timeout = timeOutMillis;}
	public final int getConnectedTimeout() {return timeout;}

	// Requires a string body (hasBody true); with a null body the String constructor throws.
	public final String getBodyAsString() {return new String(body);}

	// Headers added one by one come first, then entries from the headers map in HashMap order,
	// which is not fixed.
	public HttpHeader[] getExtraHeaders() {
		Vector<HttpHeader> headersInstances = new Vector<HttpHeader>();
		headersInstances.addAll(extraHeaders);
		if(headers != null) {
			for(String key:headers.keySet())
				headersInstances.add(new HttpHeader(key,headers.get(key)));
		}
		return headersInstances.toArray(new HttpHeader[headersInstances.size()]);
	}

	public HttpParameter[] getParameters() {
		Vector<HttpParameter> parameterInstances = new Vector<HttpParameter>();
		parameterInstances.addAll(extraParameters);
		if(parameters != null) {
			for(String key:parameters.keySet())
				parameterInstances.add(new HttpParameter(key,parameters.get(key)));
		}
		return parameterInstances.toArray(new HttpParameter[parameterInstances.size()]);
	}

	public boolean hasBody() {return body != null? true : false;}

	// A null response keeps the previous bytes; otherwise the string is encoded with the platform
	// default charset.
	public void setCachedResponse(String response) {
		if(response != null) {
			this.responseByteArray= response.getBytes();
		}
	}

	public void setBody(InputStream body) {
		bodyAsInputStream 		= body;
	}

    public void followRedirect(boolean on) {
    	autoRedirect = on;
    }

	public void setException(Throwable ex) {
        this.exception = ex;
    }

	public Throwable getException() {
		return exception;
	}

	public String getName() {
     return name;
    }

	public void setResponseHeaders(Map<String, List<String>> headers) {
		responseHeaders = headers;
		if(responseHeaders == null) {
			responseHeaders = new HashMap<String,List<String>>();
		}
	}

	public int getTimeTook(){return timeTook;}

	public long getUploaded() {	return uploaded;}


	// Does nothing if no connection has been opened.
	public final void disconnect() {	if(connection == null) return;	connection.disconnect();}
	public Map<String, List<String>> getResponseHeaders(){return responseHeaders;}
	public void setPort(String port) { this.port = port; }
}
