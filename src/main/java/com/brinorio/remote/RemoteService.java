package com.brinorio.remote;

import com.brinorio.Message;
import com.brinorio.UUID;
import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>Represents the remote service.</p>
 * 
 * <p>Handles creation of requests, constructing connections 
 * and parsing responses according to the remote interface.</p>
 * 
 */
public abstract class RemoteService  {

    /**
     * Plain holder for an HTTP reply; the payload array and header map are kept as passed, not
     * copied.
     */
    public static class HttpCallResponse {

        private byte[] payload;
        private int status;
        private Map<String, String> headers;

        /**
         * Response as received from the server.
         * 
         * @param status returned HTTP status code
         * @param payload the raw response
         * @param headers a list of returned headers
         */
        public HttpCallResponse(int status, byte[] payload, Map<String, String> headers) {
            this.status = status;
            this.payload = payload;
            this.headers = headers;
        }

        /**
         * @return header values as a map
         */
        public Map<String, String> getHeaders() {
            return headers;
        }

        /**
         * @return the original payload
         */
        public byte[] getPayload() {
            return payload;
        }

        /**
         * @return the complete response code
         */
        public int getStatus() {
            return status;
        }

        /**
         * @return {@code true} if success, {@code false} if redirect or error
         */
        public boolean isSuccess() {
            // Only 2xx counts as success, so 3xx redirects are reported as failures.
            return status>=200 && status<300;
        }
    }
    
    /**
     * Creates a {@link Message.Request} instance with the given {@code method}
     * and serialized {@code data} and returns is as a byte array serialized.
     * 
     * @param method the request type as specified by {@link Message.Request.Type}
     * @param data the request data
     * @return the encoded raw request
     */
    protected byte[] createRequest(int method, MessageLite data) {
        Message.Request.Builder request = Message.Request.newBuilder();
        request.setMethod(method);
        // With no data the request carries only the method number and no serialized body.
        if (data!=null)
            request.setSerializedRequest(data.toByteString());
        return request.build().toByteArray();
    }

    /**
     * <p>Executes the given request {@code type} and {@code data} using the <b>rpc</b> service and returns the response as
     * a byte array.</p>
     * 
     * @param type the request type as specified by {@link Message.Request.Type}
     * @param data the request data
     *  
     * @return the response payload as a byte array serialized
     * @throws RemoteException if there was an error message returned from the server
     * @throws IOException on all connectivity errors, invalid responses or other unexpected problems
     */
    public ByteString call(Message.Request.Type type, MessageLite data) throws IOException, RemoteException {
        // The enum's wire number is sent, so reordering Request.Type values changes what the
        // server receives.
        byte[] raw = createRequest(type.getNumber(), data);
        InputStream is = callRaw("rpc", "application/octet-stream", raw);
        // The whole reply must be a Response message; a stream that does not parse surfaces as an
        // IOException from parseFrom. The stream is closed either way.
        Message.Response response;
        try {
            response = Message.Response.parseFrom(is);
        } finally {
            is.close();
        }
        // A server-side error is turned into an unchecked RemoteException, separate from transport
        // failures.
        if (response.hasError())
            throw new RemoteException(response.getError());
        return response.getSerializedResponse();
    }
    
    /**
     * <p>Forwards the given HTTP request defined by its <b>endpoint</b>, <b>type</b>, <b>content</b> and <b>payload</b> to
     * the HTTP endpoint.</p>
     * 
     * @param endpoint the endpoint to forward the request to
     * @param type the request type
     * @param content the request content
     * @param payload the raw request payload
     * @param headers the request headers
     * 
     * @return the response, {@code null} in this base implementation
     * @throws IOException on all connectivity errors, invalid responses or other unexpected problems
     */
    public HttpCallResponse callHttp(String endpoint, String type, String content, byte[] payload, Map<String,String> headers) throws IOException {
        // Returns null unless a subclass overrides it, so callers must handle a null response.
        return null;
    }
    
    /**
     * <p>Uploads a given file from the local storage to the server and
     * associates it with a data item of the given {@code id}.</p>
     * 
     * @param id the id of the data item to associate the attachment with
     * @param file the file to upload
     * @param mimetype the mimetype to store
     * 
     * @throws IOException on all connectivity errors, invalid responses or other unexpected problems
     */
    public void uploadAttachment(UUID id, File file, String mimetype) throws IOException {
        // The id goes into the query string through its toString form.
        uploadRaw("upload_attachment?id="+id, mimetype, file);
    }
    
    /**
     * <p>Downloads the attachment of the given data item with the given {@code id}
     * and returns an input stream that reads the raw contents of the attachment.</p>
     * 
     * @param id the id of the data item the attachments belong to
     * @return the stream with the contents
     * @throws IOException on all connectivity errors, invalid responses or other unexpected problems
     */
    public InputStream downloadAttachment(UUID id) throws IOException {
        // Passing a null type and payload asks callRaw for a call with no request body.
        return callRaw("attachment/"+id, null, null);
    }
    
    
    /**
     * <p>Sends the given {@code data} to the given endpoint and returns the response
     * as a {@link JSONObject}.</p>
     * 
     * @param endpoint the endpoint to send the request to
     * @param data the request data as JSON, or {@code null} to send no payload
     *  
     * @return the response as JSON  object
     * @throws IOException on all connectivity errors, invalid responses or other unexpected problems
     * @throws JSONException if either request or the server response contains invalid JSON
     */
    public JSONObject callJSON(String endpoint, JSONObject data) throws IOException, JSONException {
    	
    	InputStream in;
    	// With no data the call is made without a body or content type; otherwise the JSON is sent
    	// as UTF-8 to match the declared charset.
    	if (data==null)
    		in = callRaw(endpoint, null, null);
    	else
    		in = callRaw(endpoint, "application/json; charset=utf-8", data.toString().getBytes("UTF-8"));
    	
    	// The whole reply is buffered in memory before parsing, and the stream is closed once read.
    	byte[] rawResponse;
    	try {
    		rawResponse = IOUtils.toByteArray(in);
    	} finally {
    		in.close();
    	}
    	String stringResponse = new String(rawResponse, "UTF-8");
    	// The reply must be a JSON object; a top-level array or empty body throws JSONException.
    	return new JSONObject(stringResponse);
    }
    
    /**
     * <p>Interface to make a raw call to the given {@code endpoint}
     * using the given {@code type} as content type and sending the given raw data {@code payload}.</p>
     * 
     * @param endpoint the endpoint to use for this call
     * @param type the content type
     * @param payload the payload
     * @return the stream with the server response
     * @throws IOException on all connectivity errors, invalid responses or other unexpected problems with exception message text
     */
    protected abstract InputStream callRaw(String endpoint, String type, byte[] payload) throws IOException;
    
    /**
     * <p>Interface to upload a file to the server using the given {@code endpoint}
     * using the given {@code type} and sending the given {@code file}.</p>
     * 
     * @param endpoint the endpoint to use for this call
     * @param type the mimetype to upload
     * @param file the file to upload
     * @return the stream with the server response
     * @throws IOException on all connectivity errors, invalid response or other unexpected problems formatted as exception message test
     */
    protected abstract InputStream uploadRaw(String endpoint, String type, File file) throws IOException;
    
    

}
