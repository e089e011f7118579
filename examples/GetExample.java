/*
 * Fetches the URL given as the first argument with one GET, then prints the status and body, or
 * the error code and message if the client throws. The nested response type reads the whole body
 * in its stream constructor, because the connection is released once get returns.
 */
import java.io.IOException;
import java.io.InputStream;

import mobi.lorvirio.frameowrk.core.http.DboxHTTPClientException;
import mobi.lorvirio.frameowrk.core.http.DboxHttpClient;
import mobi.lorvirio.frameowrk.core.http.DboxHttpResponse;

/**
 * GET请求示例：java -cp target/classes examples/GetExample.java http://127.0.0.1:8000/
 */
public class GetExample
{
	/** The caller's response type: it reads the body before the connection is released. */
	public static class TextResponse extends DboxHttpResponse
	{
		public String	body	= null;
		
		public TextResponse()
		{
		}
		
		public TextResponse(InputStream in) throws IOException
		{
			body = new String(in.readAllBytes(), "UTF-8");
		}
	}
	
	public static void main(String[] args)
	{
		try
		{
			// The client was given TextResponse.class and builds that type, so the cast back to it
			// holds.
			TextResponse resp = (TextResponse) new DboxHttpClient(TextResponse.class).get(args[0], null, "UTF-8", 5000, 5000);
			System.out.println("status: " + resp.getHttpStatus());
			System.out.println(resp.body);
		} catch (DboxHTTPClientException e)
		{
			System.out.println("error " + e.getCode() + ": " + e.getMessage());
		}
	}
}
