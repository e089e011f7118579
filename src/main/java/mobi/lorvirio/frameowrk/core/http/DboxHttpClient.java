package mobi.lorvirio.frameowrk.core.http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import mobi.lorvirio.frameowrk.core.util.StringUtil;

/**
 * 远程调用客户端工具类
 */
public class DboxHttpClient
		{		
	/**
	 * Response type built by reflection; it must be a DboxHttpResponse subclass with a public
	 * no-arg constructor and a public constructor taking InputStream.
	 */
	private Class	respClass	= null;
	
	public DboxHttpClient(Class respClass)
	{
		this.respClass = respClass;
	}
	
    
    /**
     * 远程调用GET请求方式
     * 
     * @param url 远程地址
     * @param headerProperties   请求头参数
     * @param encode   请求参数编码
     * @param connectTimeout connectTimeout in milliseconds
     * @param readTimeout  readTimeout in milliseconds
     * @return
     * @throws DboxHTTPClientException 
     */
    public DboxHttpResponse get(String url, Map<String, String> headerProperties, String encode, int connectTimeout, int readTimeout) throws DboxHTTPClientException{
        DboxHttpResponse resp = null;
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            // 构建请求客户端
            URL reqUrl = new URL(StringUtil.utf8ToUnicode(url));
            // openConnection does not connect; the headers, method and timeouts below only take
            // effect because they are set before getResponseCode is first called.
            conn = (HttpURLConnection) reqUrl.openConnection();
            //set timeout
            if(connectTimeout!=-1) { 
				conn.setConnectTimeout(connectTimeout);
			}
			if(readTimeout!=-1) { 
				conn.setReadTimeout(readTimeout);
			}
            // 设置连接参数
            setHttpRequestHeader(conn, headerProperties);
            conn.setRequestMethod("GET");
            // 获取返回状态码
            int status = conn.getResponseCode();
            // Any status other than 200, including 201 or 204, is treated as a failure and gets a
            // response object with no body stream.
            if (status != HttpURLConnection.HTTP_OK) {
                resp = getRespFailInstance(conn);
            } else {
                resp = getRespInstance(conn);
            }
        } catch(MalformedURLException e){
        	// Error codes: 0.1 is a timeout, 0.2 a malformed URL, 0.3 any other I/O error.
        	// SocketTimeoutException must be caught before IOException because it is a subclass.
        	throw new DboxHTTPClientException("0.2", e.getMessage());
        } catch (SocketTimeoutException e) {
        	throw new DboxHTTPClientException("0.1", e.getMessage());
        } catch (IOException e) {
        	throw new DboxHTTPClientException("0.3", e.getMessage());
        }finally{
            // Disconnecting here can close the stream already handed to the response object, so
            // the caller may find the body unreadable after get returns.
            releaseConnection(conn, in, null);
        }
        return resp;
    }
    
    /**
     * 远程调用POST请求方式
     * 
     * @param url 远程地址
     * @param headerProperties 请求头参数
     * @param postObj 传输的参数,主要有两种是String 和 File
     * @param encode 请求参数编码
     * @param connectTimeout connectTimeout in milliseconds
     * @param readTimeout  readTimeout in milliseconds
     * @return
     * @throws DboxHTTPClientException 
     */
    public DboxHttpResponse post(String url, Map<String, String> headerProperties, Object postObj, String encode, int connectTimeout, int readTimeout) throws DboxHTTPClientException{
    	DboxHttpResponse resp = null;
    	HttpURLConnection conn = null;
    	BufferedInputStream fin = null;
		BufferedOutputStream out = null;
    	try{
    		//构建请求客户端
    		URL reqUrl = new URL(url);
    		conn = (HttpURLConnection)reqUrl.openConnection();
    		//set timeout
    		if(connectTimeout!=-1) { 
				conn.setConnectTimeout(connectTimeout);
			}
			if(readTimeout!=-1) { 
				conn.setReadTimeout(readTimeout);
			}
    		//启动输出功能
    		conn.setDoInput(true);
    		// setDoOutput must be set before the connection opens, or getOutputStream throws.
    		conn.setDoOutput(true);
    		//设置请求头参数
    		setHttpRequestHeader(conn, headerProperties);
    		conn.setRequestMethod("POST");
    		//处理post数据
    		if(postObj!=null){
    			if(postObj instanceof String){
    				//传输字符串
    				conn.getOutputStream().write(postObjToByte(postObj, encode));
    				conn.getOutputStream().flush();
    				conn.getOutputStream().close();
    			}else if(postObj instanceof File){
    				//处理文件
    				out = new BufferedOutputStream(conn.getOutputStream());
	    	 		fin = new BufferedInputStream(new FileInputStream((File) postObj));
	    	 		// Files are copied in 128 KB chunks, so a large file is never held in memory
	    	 		// whole.
	    	 		byte[] buf = new byte[128*1024];
	    	 		int len = -1;
	    	 		while ((len = fin.read(buf))!=-1){
	    	 			out.write(buf, 0, len);
	    	 			out.flush();
	    	 		}
    			}
    		}
    		// A -1 status means the reply was not valid HTTP. It goes to the success branch, which
    		// then tries to read a body.
    		if(conn.getResponseCode() != -1 && conn.getResponseCode() != HttpURLConnection.HTTP_OK){
    			resp = getRespFailInstance(conn);
    		}else{
    			resp = getRespInstance(conn);
    		}
    		// Headers are copied for POST, PUT and DELETE; get leaves them unset.
    		resp.setRespHeader(conn.getHeaderFields());    	
    	}catch(MalformedURLException e){
        	throw new DboxHTTPClientException("0.2", e.getMessage());
        }catch(SocketTimeoutException e) {
        	throw new DboxHTTPClientException("0.1", e.getMessage());
        }catch(IOException e){
            e.printStackTrace();
            throw new DboxHTTPClientException("0.3", e.getMessage());
        }finally{
        	// A String body's stream was already closed above; only the file streams are passed
        	// here to be closed.
        	releaseConnection(conn, fin, out);
        }
    	return resp;
    }
    
    
    /**
     * 远程调用PUT请求方式
     * 
     * @param url 请求URL
     * @param headerProperties 请求头参数
     * @param putObj 传输的参数,String 或 File
     * @param encode 请求参数编码
     * @param connectTimeout connectTimeout in milliseconds
     * @param readTimeout  readTimeout in milliseconds
     * @return
     * @throws DboxHTTPClientException 
     */
    public DboxHttpResponse put(String url, Map<String, String> headerProperties, Object putObj, String encode,  int connectTimeout, int readTimeout) throws DboxHTTPClientException{
    	DboxHttpResponse resp = null;
        HttpURLConnection conn = null;
        BufferedInputStream fin = null;
		BufferedOutputStream out = null;
        try {
            // 构建请求客户端
            URL reqUrl = new URL(StringUtil.utf8ToUnicode(url));
            conn = (HttpURLConnection) reqUrl.openConnection();
            //set timeout
            if(connectTimeout!=-1) { 
				conn.setConnectTimeout(connectTimeout);
			}
			if(readTimeout!=-1) { 
				conn.setReadTimeout(readTimeout);
			}
            //PUT请求需要有输出流
            conn.setRequestMethod("PUT");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            
            // 设置请求头参数
            setHttpRequestHeader(conn, headerProperties);
            //处理put数据
            if(putObj instanceof String){
            	//传输字符串
            	conn.getOutputStream().write(postObjToByte(putObj, encode));
            	conn.getOutputStream().flush();
            	conn.getOutputStream().close();
            }else if(putObj instanceof File){
            	//处理文件
            	out = new BufferedOutputStream(conn.getOutputStream());
	    	 	fin = new BufferedInputStream(new FileInputStream((File) putObj));
	    	 	byte[] buf = new byte[128*1024];
	    	 	int len = -1;
	    	 	while ((len = fin.read(buf))!=-1){
	    	 		out.write(buf, 0, len);
	    	 		out.flush();
	    	 	}
            } 
            // 获取返回状态码
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                resp = getRespFailInstance(conn);
            } else {
                resp = getRespInstance(conn);
            }
            resp.setRespHeader(conn.getHeaderFields());
        }catch(MalformedURLException e){
        	throw new DboxHTTPClientException("0.2", e.getMessage());
        } catch (SocketTimeoutException e) {
        	throw new DboxHTTPClientException("0.1", e.getMessage());
        } catch (IOException e) {
        	throw new DboxHTTPClientException("0.3", e.getMessage());
        }finally{
            releaseConnection(conn, fin, out);
        }
        return resp;
    }
    
    
    /**
     * DELETE请求方式
     * 
     * @param url 
     * @param headerProperties 请求头参数
     * @param bodyProperties 请求体参数
     * @param encode 请求参数编码
     * @param connectTimeout connectTimeout in milliseconds
     * @param readTimeout  readTimeout in milliseconds
     * @return
     * @throws DboxHTTPClientException 
     */
    public DboxHttpResponse delete(String url, Map<String, String> headerProperties, Map<String, String> bodyProperties, String encode, int connectTimeout, int readTimeout) throws DboxHTTPClientException{
        DboxHttpResponse resp = null;
        HttpURLConnection conn = null;
        try {
            String params = toParamString(bodyProperties, encode);
            // 构建请求客户端
            URL reqUrl = new URL(StringUtil.utf8ToUnicode(url));
            conn = (HttpURLConnection) reqUrl.openConnection();
            //set timeout
            if(connectTimeout!=-1) { 
				conn.setConnectTimeout(connectTimeout);
			}
			if(readTimeout!=-1) { 
				conn.setReadTimeout(readTimeout);
			}
            conn.setRequestMethod("DELETE");
            // 设置请求头参数
            setHttpRequestHeader(conn, headerProperties);
            // The parameters, when there are any, go in the request body.
            if(params.length() > 0){
            	conn.setDoOutput(true);
            	conn.getOutputStream().write(postObjToByte(params, encode));
            	conn.getOutputStream().close();
            }
            // 获取返回状态码
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                resp = getRespFailInstance(conn);
            } else {
                resp = getRespInstance(conn);
            }
            resp.setRespHeader(conn.getHeaderFields());
        }catch(MalformedURLException e){
        	throw new DboxHTTPClientException("0.2", e.getMessage());
        } catch (SocketTimeoutException e) {
        	throw new DboxHTTPClientException("0.1", e.getMessage());
        } catch (IOException e) {
        	throw new DboxHTTPClientException("0.3", e.getMessage());
        }finally{
            releaseConnection(conn, null, null);
        }
        return resp;
    }
    
    
    /**
     * 回调方式的GET请求
     * 
     * @param url 远程地址
     * @param headerProperties   请求头参数
     * @param bodyProperties    请求体参数
     * @param encode   请求参数编码
     * @param callBackFun 回调函数
     * @param connectTimeout connectTimeout in milliseconds
     * @param readTimeout  readTimeout in milliseconds
     */
    public void get(String url, Map<String, String> headerProperties, Map<String, String> bodyProperties, String encode, IDboxHttpClientCallBack callBackFun, int connectTimeout, int readTimeout){
    	DboxHttpResponse resp = null;
    	try {
    		String params = toParamString(bodyProperties, encode);
    		// The parameters go onto the URL's query.
    		if(params.length() > 0){
    			url = url + (url.indexOf('?') == -1 ? "?" : "&") + params;
    		}
    		resp = get(url, headerProperties, encode, connectTimeout, readTimeout);
    		callBackFun.onResponse(resp);
    	} catch (DboxHTTPClientException e) {
    		callBackFun.onError(e);
    	}
    }

    /**
     * 回调方式的POST请求
     * 
     * @param url 远程地址
     * @param headerProperties 请求头参数
     * @param bodyProperties 请求体参数
     * @param encode 请求参数编码
     * @param callBackFun 回调函数
     * @param connectTimeout connectTimeout in milliseconds
     * @param readTimeout  readTimeout in milliseconds
     */
    public void post(String url, Map<String, String> headerProperties, Map<String, String> bodyProperties, String encode, IDboxHttpClientCallBack callBackFun, int connectTimeout, int readTimeout){
    	DboxHttpResponse resp = null;
    	try {
    		resp = post(url, headerProperties, toParamString(bodyProperties, encode), encode, connectTimeout, readTimeout);
    		callBackFun.onResponse(resp);
    	} catch (DboxHTTPClientException e) {
    		callBackFun.onError(e);
    	}
    }
    
    /**
     * 回调方式的PUT请求
     * 
     * @param url 请求URL
     * @param headerProperties 请求头参数
     * @param bodyProperties 请求体参数
     * @param encode 请求参数编码
     * @param callBackFun 回调函数
     * @param connectTimeout connectTimeout in milliseconds
     * @param readTimeout  readTimeout in milliseconds
     */
    public void put(String url, Map<String, String> headerProperties, Map<String, String> bodyProperties, String encode, IDboxHttpClientCallBack callBackFun, int connectTimeout, int readTimeout){
    	DboxHttpResponse resp = null;
    	try {
    		resp = put(url, headerProperties, toParamString(bodyProperties, encode), encode, connectTimeout, readTimeout);
    		callBackFun.onResponse(resp);
    	} catch (DboxHTTPClientException e) {
    		callBackFun.onError(e);
    	}
    }
    
    /**
     * 回调方式的DELETE请求
     * 
     * @param url 
     * @param headerProperties 请求头参数
     * @param bodyProperties 请求体参数
     * @param encode 请求参数编码
     * @param callBackFun 回调函数
     * @param connectTimeout connectTimeout in milliseconds
     * @param readTimeout  readTimeout in milliseconds
     */
    public void delete(String url, Map<String, String> headerProperties, Map<String, String> bodyProperties, String encode, IDboxHttpClientCallBack callBackFun, int connectTimeout, int readTimeout){
        DboxHttpResponse resp = null;
        try {
        	resp = delete(url, headerProperties, bodyProperties, encode, connectTimeout, readTimeout);
        	callBackFun.onResponse(resp);
        } catch (DboxHTTPClientException e) {
        	callBackFun.onError(e);
        }
    }
    
    
    /**
     * encode URL base on encoding
     * 
     * @param url
     * @param encode
     * @return
     * @throws DboxHTTPClientException 
     */
    private String urlEncode(String url, String encode) throws DboxHTTPClientException{
        // A null encode returns the URL unchanged. URLEncoder encodes the whole string, so
        // separators such as ':' and '/' get escaped too.
        if(encode != null){
            try {
                url = URLEncoder.encode(url, encode);
            }catch(UnsupportedEncodingException e) {
            	throw new DboxHTTPClientException("0.5", e.getMessage());
            }
        }
        return url;
    }
    
    /**
     * 将请求体参数拼接为 key=value&key=value，value 按 encode 编码；无参数时返回空串
     * 
     * @param bodyProperties 请求体参数
     * @param encode 请求参数编码
     * @return
     * @throws DboxHTTPClientException 
     */
    private String toParamString(Map<String, String> bodyProperties, String encode) throws DboxHTTPClientException{
        StringBuilder params = new StringBuilder();
        if( bodyProperties != null ){
            Iterator<Map.Entry<String, String>> iter = bodyProperties.entrySet().iterator();
            while(iter.hasNext()){
                Map.Entry<String, String> element = iter.next();
                if(params.length() > 0){
                	params.append('&');
                }
                params.append(element.getKey()).append('=').append(urlEncode(element.getValue(), encode));
            }
        }
        return params.toString();
    }
    
    /**
     * 设置请求头参数
     * 
     * @param conn HttpURLConnection
     * @param headerProperties 需要设置的请求头参数
     */
    private void setHttpRequestHeader(HttpURLConnection conn, Map<String, String> headerProperties){
        // A null map sends only the default headers. Keys are set with setRequestProperty, so a
        // key overwrites any earlier value for the same name.
        if( headerProperties != null ){
        	Set<Map.Entry<String, String>> entrySet = headerProperties.entrySet();
            Iterator<Map.Entry<String, String>> iter = entrySet.iterator();
            while(iter.hasNext()){
                Map.Entry<String, String> element = iter.next();
                conn.setRequestProperty(element.getKey(), element.getValue());
            }
        }
    }
    
    /**
     * 通过反射将返回的InputStream封装至DboxHttpResponse类中
     * 
     * @param conn HttpURLConnection
     * @return DboxHttpResponse
     * @throws DboxHTTPClientException 
     */
    private DboxHttpResponse getRespInstance(HttpURLConnection conn) throws DboxHTTPClientException{
        // Requires the InputStream constructor. A missing constructor, or an error reading the
        // body, becomes a 0.6 error with the cause's message.
        DboxHttpResponse 			resp 		= null;
        try {
        	Constructor con = respClass.getConstructor(new Class[]{InputStream.class});
    		resp = (DboxHttpResponse) con.newInstance(new Object[]{conn.getInputStream()});
    		resp.setHttpStatus(conn.getResponseCode());
            return resp;
        }  catch (Exception e) {
        	throw new DboxHTTPClientException("0.6", e.getMessage());
        }
    }
    
    /**
     * Builds a bodyless response for non-200 replies. This needs the public no-arg constructor,
     * and any reflection error becomes 0.6.
     */
    private DboxHttpResponse getRespFailInstance(HttpURLConnection conn) throws DboxHTTPClientException{
        DboxHttpResponse 			resp 		= null;
        try {
        	Constructor con = respClass.getConstructor(new Class[]{});
    		resp = (DboxHttpResponse) con.newInstance(new Object[]{});
    		resp.setHttpStatus(conn.getResponseCode());
            return resp;
        }  catch (Exception e) {
        	throw new DboxHTTPClientException("0.6", e.getMessage());
        }
    }
    
    /**
     * Uses the encode argument, or the platform default charset when it is null. A non-String
     * argument yields null.
     */
    private byte[] postObjToByte(Object postObj, String encode) throws UnsupportedEncodingException{
		if(postObj instanceof String){
			return encode == null ? ((String)postObj).getBytes() : ((String)postObj).getBytes(encode);
		}
		return null;
	}
    
    
    /**
     * Closes the input first, then the output, then disconnects. If a close throws, the later
     * steps are skipped and an unchecked RuntimeException is thrown instead.
     */
    private void releaseConnection(HttpURLConnection conn, InputStream in, OutputStream out){
    	try {
    		if(in != null){
	    		in.close();
	    		in = null;
	    	}
    		if(out != null){
	    		out.close();
	    		out = null;
	    	}
	    	if(conn != null){
	    		conn.disconnect();
	    		conn = null;
	    	}
        } catch (IOException ioe) {
            ioe.printStackTrace();
            throw new RuntimeException("Release resource failed.");
        }
    }
    
}
