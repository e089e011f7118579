/*
 * Holds the status and header map that the client fills in through the setters, and callers
 * subclass it to add a body. httpStatus stays 0 and respHeader stays null until their setters run.
 */
package mobi.lorvirio.frameowrk.core.http;

import java.util.List;
import java.util.Map;

/**
 * 远程调用返回结果的基类。调用方继承此类，并提供 public 无参构造函数（非200返回时使用）
 * 和 public 的 (InputStream) 构造函数（200返回时使用）。子类必须在 (InputStream) 构造函数中读完返回内容，
 * 因为请求方法返回时连接已被释放。
 */
public class DboxHttpResponse
{
	private int							httpStatus;
	
	private Map<String, List<String>>	respHeader	= null;
	
	public int getHttpStatus()
	{
		return httpStatus;
	}
	
	public void setHttpStatus(int httpStatus)
	{
		this.httpStatus = httpStatus;
	}
	
	public Map<String, List<String>> getRespHeader()
	{
		return respHeader;
	}
	
	public void setRespHeader(Map<String, List<String>> respHeader)
	{
		this.respHeader = respHeader;
	}
}
