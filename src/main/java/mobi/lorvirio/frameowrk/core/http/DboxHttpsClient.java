package mobi.lorvirio.frameowrk.core.http;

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
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import mobi.lorvirio.frameowrk.core.util.StringUtil;

/**
 * HTTPS counterpart of DboxHttpClient. Only get installs its own SSL socket factory; post, put and delete
 * use the connection's default.
 */
public class DboxHttpsClient
{
	private Class	respClass	= null;
	
	public DboxHttpsClient(Class respClass)
	{
		this.respClass = respClass;
	}
	
	/**
	 * 远程调用GET请求方式
	 * 
	 * @param url
	 *            远程地址
	 * @param headerProperties
	 *            请求头参数
	 * @param encode
	 *            请求参数编码
	 * @param connectTimeout
	 *            connectTimeout in milliseconds
	 * @param readTimeout
	 *            readTimeout in milliseconds
	 * @return
	 * @throws DboxHTTPClientException 
	 */
	public DboxHttpResponse get(String url, Map<String, String> headerProperties, String encode, int connectTimeout,
			int readTimeout) throws DboxHTTPClientException
	{
		DboxHttpResponse resp = null;
		HttpsURLConnection conn = null;
		InputStream in = null;
		try
		{
			// 构建请求客户端，使用默认的证书校验
			SSLContext sc = SSLContext.getInstance("SSL");
			sc.init(null, null, new SecureRandom());
			URL reqUrl = new URL(StringUtil.utf8ToUnicode(url));
			// The cast fails with ClassCastException, which is not caught here, if the URL scheme
			// is not https.
			conn = (HttpsURLConnection) reqUrl.openConnection();
			// set timeout
			if (connectTimeout != -1)
			{
				conn.setConnectTimeout(connectTimeout);
			}
			if (readTimeout != -1)
			{
				conn.setReadTimeout(readTimeout);
			}
			// 设置连接参数
			setHttpRequestHeader(conn, headerProperties);
			conn.setRequestMethod("GET");
			// 安全连接
			conn.setSSLSocketFactory(sc.getSocketFactory());
			// This is set after the caller's headers, so it replaces any Accept value the caller
			// passed.
			conn.setRequestProperty("Accept", "application/json");
			
			// 获取返回状态码
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK)
			{
				resp = getRespFailInstance(conn);
			} else
			{
				resp = getRespInstance(conn);
			}
		} catch (MalformedURLException e)
		{
			throw new DboxHTTPClientException("0.2", e.getMessage());
		} catch (SocketTimeoutException e)
		{
			throw new DboxHTTPClientException("0.1", e.getMessage());
		} catch (IOException e)
		{
			throw new DboxHTTPClientException("0.3", e.getMessage());
		} catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		} catch (KeyManagementException e)
		{
			e.printStackTrace();
		} finally
		{
			releaseConnection(conn, in, null);
		}
		return resp;
	}
	
	/**
	 * 远程调用POST请求方式
	 * 
	 * @param url
	 *            远程地址
	 * @param headerProperties
	 *            请求头参数
	 * @param postObj
	 *            传输的参数
	 * @param encode
	 *            请求参数编码
	 * @param connectTimeout
	 *            connectTimeout in milliseconds
	 * @param readTimeout
	 *            readTimeout in milliseconds
	 * @return
	 * @throws DboxHTTPClientException 
	 */
	public DboxHttpResponse post(String url, Map<String, String> headerProperties, Object postObj, String encode,
			int connectTimeout, int readTimeout) throws DboxHTTPClientException
	{
		DboxHttpResponse resp = null;
		HttpURLConnection conn = null;
		try
		{
			// 构建请求客户端
			URL reqUrl = new URL(url);
			// A plain cast is used here, so http URLs also work and the caller gets no
			// HTTPS-specific setup.
			conn = (HttpURLConnection) reqUrl.openConnection();
			// set timeout
			if (connectTimeout != -1)
			{
				conn.setConnectTimeout(connectTimeout);
			}
			if (readTimeout != -1)
			{
				conn.setReadTimeout(readTimeout);
			}
			// 启动输出功能
			conn.setDoInput(true);
			conn.setDoOutput(true);
			// 设置请求头参数
			setHttpRequestHeader(conn, headerProperties);
			conn.setRequestMethod("POST");
			
			// 处理post数据
			if (postObj instanceof String)
			{
				// 传送数据
				conn.getOutputStream().write(postObjToByte(postObj, encode));
				conn.getOutputStream().flush();
				conn.getOutputStream().close();
			}
			// A -1 status, meaning the reply was not valid HTTP, takes the success branch and the
			// body read is attempted.
			if (conn.getResponseCode() != -1 && conn.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				resp = getRespFailInstance(conn);
			} else
			{
				resp = getRespInstance(conn);
			}
			resp.setRespHeader(conn.getHeaderFields());
		} catch (MalformedURLException e)
		{
			throw new DboxHTTPClientException("0.2", e.getMessage());
		} catch (SocketTimeoutException e)
		{
			throw new DboxHTTPClientException("0.1", e.getMessage());
		} catch (IOException e)
		{
			e.printStackTrace();
			throw new DboxHTTPClientException("0.3", e.getMessage());
		} finally
		{
			// The output stream was closed inline; only the connection is left to release here.
			releaseConnection(conn, null, null);
		}
		return resp;
	}
	
	/**
	 * 远程调用PUT请求方式
	 * 
	 * @param url
	 *            请求URL
	 * @param headerProperties
	 *            请求头参数
	 * @param putObj
	 *            传输的参数
	 * @param encode
	 *            请求参数编码
	 * @param connectTimeout
	 *            connectTimeout in milliseconds
	 * @param readTimeout
	 *            readTimeout in milliseconds
	 * @return
	 * @throws DboxHTTPClientException 
	 */
	public DboxHttpResponse put(String url, Map<String, String> headerProperties, Object putObj, String encode,
			int connectTimeout, int readTimeout) throws DboxHTTPClientException
	{
		DboxHttpResponse resp = null;
		HttpURLConnection conn = null;
		try
		{
			// 构建请求客户端
			URL reqUrl = new URL(StringUtil.utf8ToUnicode(url));
			conn = (HttpURLConnection) reqUrl.openConnection();
			// set timeout
			if (connectTimeout != -1)
			{
				conn.setConnectTimeout(connectTimeout);
			}
			if (readTimeout != -1)
			{
				conn.setReadTimeout(readTimeout);
			}
			// PUT请求需要有输出流
			conn.setRequestMethod("PUT");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			
			// 设置请求头参数
			setHttpRequestHeader(conn, headerProperties);
			
			// 传送数据
			if (putObj instanceof String)
			{
				conn.getOutputStream().write(postObjToByte(putObj, encode));
				conn.getOutputStream().flush();
				conn.getOutputStream().close();
			}
			
			// 获取返回状态码
			int status = conn.getResponseCode();
			// Only 200 counts as success; any other status gives a response object without a body.
			if (status != HttpURLConnection.HTTP_OK)
			{
				resp = getRespFailInstance(conn);
			} else
			{
				resp = getRespInstance(conn);
			}
			resp.setRespHeader(conn.getHeaderFields());
		} catch (MalformedURLException e)
		{
			throw new DboxHTTPClientException("0.2", e.getMessage());
		} catch (SocketTimeoutException e)
		{
			throw new DboxHTTPClientException("0.1", e.getMessage());
		} catch (IOException e)
		{
			throw new DboxHTTPClientException("0.3", e.getMessage());
		} finally
		{
			releaseConnection(conn, null, null);
		}
		return resp;
	}
	
	/**
	 * DELETE请求方式
	 * 
	 * @param url
	 * @param headerProperties
	 *            请求头参数
	 * @param bodyProperties
	 *            请求体参数
	 * @param encode
	 *            请求参数编码
	 * @param connectTimeout
	 *            connectTimeout in milliseconds
	 * @param readTimeout
	 *            readTimeout in milliseconds
	 * @return
	 * @throws DboxHTTPClientException 
	 */
	public DboxHttpResponse delete(String url, Map<String, String> headerProperties,
			Map<String, String> bodyProperties, String encode, int connectTimeout, int readTimeout)
			throws DboxHTTPClientException
	{
		DboxHttpResponse resp = null;
		HttpURLConnection conn = null;
		try
		{
			String params = toParamString(bodyProperties, encode);
			// 构建请求客户端
			URL reqUrl = new URL(StringUtil.utf8ToUnicode(url));
			conn = (HttpURLConnection) reqUrl.openConnection();
			// set timeout
			if (connectTimeout != -1)
			{
				conn.setConnectTimeout(connectTimeout);
			}
			if (readTimeout != -1)
			{
				conn.setReadTimeout(readTimeout);
			}
			conn.setRequestMethod("DELETE");
			// 设置请求头参数
			setHttpRequestHeader(conn, headerProperties);
			// The parameters, when there are any, go in the request body.
			if (params.length() > 0)
			{
				conn.setDoOutput(true);
				conn.getOutputStream().write(postObjToByte(params, encode));
				conn.getOutputStream().close();
			}
			// 获取返回状态码
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK)
			{
				resp = getRespFailInstance(conn);
			} else
			{
				resp = getRespInstance(conn);
			}
			resp.setRespHeader(conn.getHeaderFields());
		} catch (MalformedURLException e)
		{
			throw new DboxHTTPClientException("0.2", e.getMessage());
		} catch (SocketTimeoutException e)
		{
			throw new DboxHTTPClientException("0.1", e.getMessage());
		} catch (IOException e)
		{
			throw new DboxHTTPClientException("0.3", e.getMessage());
		} finally
		{
			releaseConnection(conn, null, null);
		}
		return resp;
	}
	
	/**
	 * 回调方式的GET请求
	 * 
	 * @param url
	 *            远程地址
	 * @param headerProperties
	 *            请求头参数
	 * @param bodyProperties
	 *            请求体参数
	 * @param encode
	 *            请求参数编码
	 * @param callBackFun
	 *            回调函数
	 * @param connectTimeout
	 *            connectTimeout in milliseconds
	 * @param readTimeout
	 *            readTimeout in milliseconds
	 */
	public void get(String url, Map<String, String> headerProperties, Map<String, String> bodyProperties, String encode,
			IDboxHttpClientCallBack callBackFun, int connectTimeout, int readTimeout)
	{
		DboxHttpResponse resp = null;
		try
		{
			String params = toParamString(bodyProperties, encode);
			// The parameters go onto the URL's query.
			if (params.length() > 0)
			{
				url = url + (url.indexOf('?') == -1 ? "?" : "&") + params;
			}
			resp = get(url, headerProperties, encode, connectTimeout, readTimeout);
			callBackFun.onResponse(resp);
		} catch (DboxHTTPClientException e)
		{
			callBackFun.onError(e);
		}
	}
	
	/**
	 * 回调方式的POST请求
	 * 
	 * @param url
	 *            远程地址
	 * @param headerProperties
	 *            请求头参数
	 * @param bodyProperties
	 *            请求体参数
	 * @param encode
	 *            请求参数编码
	 * @param callBackFun
	 *            回调函数
	 * @param connectTimeout
	 *            connectTimeout in milliseconds
	 * @param readTimeout
	 *            readTimeout in milliseconds
	 */
	public void post(String url, Map<String, String> headerProperties, Map<String, String> bodyProperties, String encode,
			IDboxHttpClientCallBack callBackFun, int connectTimeout, int readTimeout)
	{
		DboxHttpResponse resp = null;
		try
		{
			resp = post(url, headerProperties, toParamString(bodyProperties, encode), encode, connectTimeout, readTimeout);
			callBackFun.onResponse(resp);
		} catch (DboxHTTPClientException e)
		{
			callBackFun.onError(e);
		}
	}
	
	/**
	 * 回调方式的PUT请求
	 * 
	 * @param url
	 *            请求URL
	 * @param headerProperties
	 *            请求头参数
	 * @param bodyProperties
	 *            请求体参数
	 * @param encode
	 *            请求参数编码
	 * @param callBackFun
	 *            回调函数
	 * @param connectTimeout
	 *            connectTimeout in milliseconds
	 * @param readTimeout
	 *            readTimeout in milliseconds
	 */
	public void put(String url, Map<String, String> headerProperties, Map<String, String> bodyProperties, String encode,
			IDboxHttpClientCallBack callBackFun, int connectTimeout, int readTimeout)
	{
		DboxHttpResponse resp = null;
		try
		{
			resp = put(url, headerProperties, toParamString(bodyProperties, encode), encode, connectTimeout, readTimeout);
			callBackFun.onResponse(resp);
		} catch (DboxHTTPClientException e)
		{
			callBackFun.onError(e);
		}
	}
	
	/**
	 * 回调方式的DELETE请求
	 * 
	 * @param url
	 * @param headerProperties
	 *            请求头参数
	 * @param bodyProperties
	 *            请求体参数
	 * @param encode
	 *            请求参数编码
	 * @param callBackFun
	 *            回调函数
	 * @param connectTimeout
	 *            connectTimeout in milliseconds
	 * @param readTimeout
	 *            readTimeout in milliseconds
	 */
	public void delete(String url, Map<String, String> headerProperties, Map<String, String> bodyProperties,
			String encode, IDboxHttpClientCallBack callBackFun, int connectTimeout, int readTimeout)
	{
		DboxHttpResponse resp = null;
		try
		{
			resp = delete(url, headerProperties, bodyProperties, encode, connectTimeout, readTimeout);
			callBackFun.onResponse(resp);
		} catch (DboxHTTPClientException e)
		{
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
	private String urlEncode(String url, String encode) throws DboxHTTPClientException
	{
		// A null encode returns the URL unchanged. A charset the JVM does not support becomes
		// error 0.5.
		if (encode != null)
		{
			try
			{
				url = URLEncoder.encode(url, encode);
			} catch (UnsupportedEncodingException e)
			{
				throw new DboxHTTPClientException("0.5", e.getMessage());
			}
		}
		return url;
	}
	
	/**
	 * 将请求体参数拼接为 key=value&key=value，value 按 encode 编码；无参数时返回空串
	 * 
	 * @param bodyProperties
	 *            请求体参数
	 * @param encode
	 *            请求参数编码
	 * @return
	 * @throws DboxHTTPClientException 
	 */
	private String toParamString(Map<String, String> bodyProperties, String encode) throws DboxHTTPClientException
	{
		StringBuilder params = new StringBuilder();
		if (bodyProperties != null)
		{
			Iterator<Map.Entry<String, String>> iter = bodyProperties.entrySet().iterator();
			while (iter.hasNext())
			{
				Map.Entry<String, String> element = iter.next();
				if (params.length() > 0)
				{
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
	 * @param conn
	 *            HttpURLConnection
	 * @param headerProperties
	 *            需要设置的请求头参数
	 */
	private void setHttpRequestHeader(HttpURLConnection conn, Map<String, String> headerProperties)
	{
		// A null header map adds nothing; later entries for the same key replace earlier ones.
		if (headerProperties != null)
		{
			Set<Map.Entry<String, String>> entrySet = headerProperties.entrySet();
			Iterator<Map.Entry<String, String>> iter = entrySet.iterator();
			while (iter.hasNext())
			{
				Map.Entry<String, String> element = iter.next();
				conn.setRequestProperty(element.getKey(), element.getValue());
			}
		}
	}
	
	/**
	 * 通过反射将返回的InputStream封装至DboxHttpResponse类中
	 * 
	 * @param conn
	 *            HttpURLConnection
	 * @return DboxHttpResponse
	 * @throws DboxHTTPClientException 
	 */
	private DboxHttpResponse getRespInstance(HttpURLConnection conn) throws DboxHTTPClientException
	{
		DboxHttpResponse resp = null;
		try
		{
			// The body stream is passed to the constructor. Any failure, including an I/O error
			// while opening the stream, is reported as 0.6.
			Constructor con = respClass.getConstructor(new Class[] { InputStream.class });
			resp = (DboxHttpResponse) con.newInstance(new Object[] { conn.getInputStream() });
			resp.setHttpStatus(conn.getResponseCode());
			return resp;
		} catch (Exception e)
		{
			throw new DboxHTTPClientException("0.6", e.getMessage());
		}
	}
	
	private DboxHttpResponse getRespFailInstance(HttpURLConnection conn) throws DboxHTTPClientException
	{
		DboxHttpResponse resp = null;
		try
		{
			// Used for non-200 replies. The response object gets the status code only and no body.
			Constructor con = respClass.getConstructor(new Class[] {});
			resp = (DboxHttpResponse) con.newInstance(new Object[] {});
			resp.setHttpStatus(conn.getResponseCode());
			return resp;
		} catch (Exception e)
		{
			throw new DboxHTTPClientException("0.6", e.getMessage());
		}
	}
	
	/**
	 * Encodes with the encode argument, or the platform default charset when it is null. Any other
	 * type yields null.
	 */
	private byte[] postObjToByte(Object postObj, String encode) throws UnsupportedEncodingException
	{
		if (postObj instanceof String)
		{
			return encode == null ? ((String) postObj).getBytes() : ((String) postObj).getBytes(encode);
		}
		return null;
	}
	
	/**
	 * Streams are closed before disconnecting. A failed close throws a RuntimeException and the
	 * connection is left undisconnected.
	 */
	private void releaseConnection(HttpURLConnection conn, InputStream in, OutputStream out)
	{
		try
		{
			if (in != null)
			{
				in.close();
				in = null;
			}
			if (out != null)
			{
				out.close();
				out = null;
			}
			if (conn != null)
			{
				conn.disconnect();
				conn = null;
			}
		} catch (IOException ioe)
		{
			ioe.printStackTrace();
			throw new RuntimeException("Release resource failed.");
		}
	}
}
