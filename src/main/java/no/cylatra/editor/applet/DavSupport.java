/*
 * Wraps HttpClient and Jackrabbit WebDAV methods to copy, move, delete, fetch, upload, list and
 * create paths on the host in EditorApplet.user. Methods that take only a path pass it through
 * getDavPath and run it on a fresh client from getClient. copy, propFind and list reuse a client
 * the caller supplies, and copy and propFind send their URIs as given.
 */
package no.cylatra.editor.applet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.jackrabbit.webdav.DavConstants;
import org.apache.jackrabbit.webdav.DavException;
import org.apache.jackrabbit.webdav.MultiStatus;
import org.apache.jackrabbit.webdav.MultiStatusResponse;
import org.apache.jackrabbit.webdav.client.methods.CopyMethod;
import org.apache.jackrabbit.webdav.client.methods.DavMethod;
import org.apache.jackrabbit.webdav.client.methods.DeleteMethod;
import org.apache.jackrabbit.webdav.client.methods.MkColMethod;
import org.apache.jackrabbit.webdav.client.methods.MoveMethod;
import org.apache.jackrabbit.webdav.client.methods.PropFindMethod;
import org.apache.jackrabbit.webdav.client.methods.PutMethod;
import org.apache.jackrabbit.webdav.property.DavPropertySet;
import org.apache.jackrabbit.webdav.property.DefaultDavProperty;

public class DavSupport {

	/**
	 * Each call builds a new client with its own pooled connection manager. The host is split on
	 * ':', so "cms:8080" gives port 8080, and a plain "cms" falls back to 80. Credentials match
	 * any auth scope and are sent preemptively, with the first request.
	 */
	public static HttpClient getClient() {
		HostConfiguration hostConfig = new HostConfiguration();
		String[] hostPort = EditorApplet.user.getHost().split(":");
		hostConfig.setHost(hostPort[0], hostPort.length == 2 ? Integer.valueOf(hostPort[1]) : 80);
		
		HttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
		HttpConnectionManagerParams params = new HttpConnectionManagerParams();
		int MAX_HOST_CONNECTIONS = 20;
		params.setMaxConnectionsPerHost(hostConfig, MAX_HOST_CONNECTIONS);
		connectionManager.setParams(params);
		
		HttpClient client = new HttpClient(connectionManager);
		Credentials creds = new UsernamePasswordCredentials(EditorApplet.user.getUsername(), EditorApplet.user.getPassword());
		client.getState().setCredentials(AuthScope.ANY, creds);
		client.setHostConfiguration(hostConfig);
		client.getParams().setAuthenticationPreemptive(true);
		return client;
	}
	
	/**
	 * COPY with overwrite on; the method is returned so the caller can check its status.
	 */
	public static CopyMethod copy(HttpClient client, String from, String to) throws IOException {
    	CopyMethod copy = new CopyMethod(from, to, true);
		client.executeMethod(copy);
		return copy;
    }
    
    public static MoveMethod move(String from, String to) throws IOException {
    	MoveMethod moveMethod = new MoveMethod(getDavPath(from), getDavPath(to), true);
		getClient().executeMethod(moveMethod);
		return moveMethod;
    }
    
    public static void delete(String uri) throws IOException {
    	DeleteMethod deleteMethod = new DeleteMethod(getDavPath(uri));
		getClient().executeMethod(deleteMethod);
    }
    
    /**
     * Any status other than 200 becomes an IOException with the code and reason text. On success
     * the body stream stays open for the caller to read and close.
     */
    public static InputStream get(String uri) throws IOException {
    	GetMethod getMethod = new GetMethod(getDavPath(uri));
    	getClient().executeMethod(getMethod);
    	
    	if (getMethod.getStatusCode() != HttpStatus.SC_OK) {
			throw new IOException("Filen kunne ikke hentes: " + getMethod.getStatusCode() + " " + getMethod.getStatusText());
		}
    	
    	return getMethod.getResponseBodyAsStream();
    }
    
    public static void upload(String path, byte[] data) throws IOException {
		put(new ByteArrayInputStream(data), path, data.length);
	}
    
    /**
     * The stream is closed in the finally block whether or not the request succeeds, so the caller
     * hands it over.
     */
    public static void put(InputStream in, String target, long contentLength) throws IOException {
		PutMethod putMethod = new PutMethod(getDavPath(target));
		putMethod.setRequestEntity(new InputStreamRequestEntity(in, contentLength));
		try {
			getClient().executeMethod(putMethod);
		} finally {
			in.close();
		}
	}

    /**
     * Copies in 4 KB chunks until read returns -1, then closes the output and then the input, even
     * when a write fails.
     */
    public static void download(String path, OutputStream out) throws IOException {
    	InputStream in = get(path);
		byte[] buffer = new byte[4096];
		int len;
		try {
			while ((len = in.read(buffer)) > -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			out.close();
			in.close();
		}
	}
	
	public static void createCollection(String uri) throws HttpException, IOException {
		MkColMethod method = new MkColMethod(getDavPath(uri));
		getClient().executeMethod(method);
	}
    
	/**
	 * Asks for all properties at infinite depth but reads only the first response of the
	 * multistatus, keeping the properties reported with status 200.
	 */
	public static Collection<DefaultDavProperty> propFind(HttpClient client, String uri) throws IOException, DavException {
		DavMethod pFind = new PropFindMethod(uri, DavConstants.PROPFIND_ALL_PROP, DavConstants.DEPTH_INFINITY);
	    client.executeMethod(pFind);
	     
	    MultiStatus multiStatus = pFind.getResponseBodyAsMultiStatus();
	    DavPropertySet props = multiStatus.getResponses()[0].getProperties(HttpStatus.SC_OK);
	    
	    return props.getContent();
	}
	
	/**
	 * A reply that Jackrabbit can't parse as a multistatus raises DavException, and the path then
	 * counts as missing.
	 */
	public static boolean folderExists(String uri) throws IOException, DavException {
		DavMethod pFind = new PropFindMethod(getDavPath(uri), DavConstants.PROPFIND_ALL_PROP, DavConstants.DEPTH_INFINITY);
	    getClient().executeMethod(pFind);
	     
	    try {
	     	pFind.getResponseBodyAsMultiStatus();
	     	return true;
	    } catch (DavException e) {
	    	return false;
	    }
	}
	
	/**
	 * Depth 1 yields the folder itself plus its direct children, one response each.
	 */
	public static MultiStatusResponse[] list(HttpClient client, String uri) throws IOException, DavException {
		DavMethod pFind = new PropFindMethod(getDavPath(uri), DavConstants.PROPFIND_ALL_PROP, DavConstants.DEPTH_1);
	    client.executeMethod(pFind);
	     
	    MultiStatus multiStatus = pFind.getResponseBodyAsMultiStatus();
	    return multiStatus.getResponses();
	}
	
	/**
	 * Paths not already under /files/ get that prefix and any doubled slash collapsed, so
	 * "article/5/a.png" and "/article/5/a.png" both become "/files/article/5/a.png" before
	 * encoding.
	 */
	public static String getDavPath(String path) {
		if (!path.startsWith("/files/")) {
			path = ("/files/" + path).replace("//", "/");
		}
		return urlEncode(path);
	}
	
    /**
     * URLEncoder uses form encoding, so a space comes out as '+' and is changed to %20, while
     * encoded '/' and ':' are restored to keep the path shape. For example, "my pic.png" becomes
     * "my%20pic.png". A literal '+' is already %2B, so it is not mistaken for a space.
     */
    public static String urlEncode(String string) {
    	try {
			return URLEncoder.encode(string, "UTF-8").replace("+", "%20").replace("%2F", "/").replace("%3A", ":");
		} catch (UnsupportedEncodingException e) {
			return string;
		}
    }
	
}
