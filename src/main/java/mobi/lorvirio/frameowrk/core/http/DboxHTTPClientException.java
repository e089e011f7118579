package mobi.lorvirio.frameowrk.core.http;

/**
 * 远程调用异常，code 为错误码：0.1 超时，0.2 URL格式错误，0.3 其他IO错误，0.5 不支持的编码，0.6 无法构建返回类
 */
public class DboxHTTPClientException extends Exception
{
	/**
	 * One of the codes listed above, such as "0.3".
	 */
	private String	code	= null;
	
	public DboxHTTPClientException(String code, String message)
	{
		super(message);
		this.code = code;
	}
	
	public String getCode()
	{
		return code;
	}
}
