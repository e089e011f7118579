package mobi.lorvirio.frameowrk.core.http;

/**
 * 回调方式请求的回调接口
 */
public interface IDboxHttpClientCallBack
{
	/**
	 * 请求完成时调用，resp 为请求返回的结果（任意状态码）
	 */
	void onResponse(DboxHttpResponse resp);
	
	/**
	 * 请求失败时调用
	 */
	void onError(DboxHTTPClientException e);
}
