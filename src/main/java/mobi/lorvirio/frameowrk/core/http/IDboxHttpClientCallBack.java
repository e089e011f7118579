package mobi.lorvirio.frameowrk.core.http;

/**
 * 回调方式请求的回调接口
 */
public interface IDboxHttpClientCallBack
{
}
