/*
 * Runs both call styles of the plain client against an in-process JDK HttpServer on a free
 * loopback port, whose one handler echoes method, URI and body back as text. A fresh server and
 * client are made for each test, and the echoed text is compared with what each call should have
 * sent. The static accept field and start method are shared with the HTTPS test, which reuses the
 * same handler.
 */
package mobi.lorvirio.frameowrk.core.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import mobi.lorvirio.frameowrk.core.util.StringUtil;

public class DboxHttpClientTest
{
	/** The caller's response type: it reads the body in its (InputStream) constructor. */
	public static class Resp extends DboxHttpResponse
	{
		/**
		 * Stays null when the client uses the no-argument constructor, which the 404 case asserts.
		 */
		public String	body	= null;
		
		public Resp()
		{
		}
		
		public Resp(InputStream in) throws IOException
		{
			body = read(in);
		}
	}
	
	/** A response type without the (InputStream) constructor. */
	public static class NoStreamResp extends DboxHttpResponse
	{
	}
	
	/** Keeps what a callback-style call hands on. */
	static class Recorder implements IDboxHttpClientCallBack
	{
		/**
		 * The tests read these right after the call returns, without waiting.
		 */
		DboxHttpResponse		resp;
		
		DboxHTTPClientException	error;
		
		public void onResponse(DboxHttpResponse resp)
		{
			this.resp = resp;
		}
		
		public void onError(DboxHTTPClientException e)
		{
			error = e;
		}
	}
	
	/** Parameters whose second value needs URL encoding. */
	static Map<String, String> params()
	{
		// Insertion order fixes the encoded form as a=1&b=x+y, which the exact-string asserts
		// depend on.
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("a", "1");
		params.put("b", "x y");
		return params;
	}
	
	/** The Accept header of the last request the server received. */
	static volatile String	accept;
	
	static String read(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) != -1;)
		{
			out.write(buf, 0, n);
		}
		return out.toString("UTF-8");
	}
	
	/** Answers "METHOD uri body" with the header Echo: METHOD; /missing gives 404, /slow answers a second late. */
	static void echo(HttpExchange ex) throws IOException
	{
		String uri = ex.getRequestURI().toString();
		// The body is read before the reply is sent; an empty GET body leaves a trailing space, as
		// in "GET /a?x=1 ".
		byte[] reply = (ex.getRequestMethod() + " " + uri + " " + read(ex.getRequestBody())).getBytes("UTF-8");
		accept = ex.getRequestHeaders().getFirst("Accept");
		if (uri.startsWith("/slow"))
		{
			try
			{
				// One second is longer than the 200 ms limit the failure test passes, which there
				// must give code 0.1; an interrupt only ends the wait early.
				Thread.sleep(1000);
			} catch (InterruptedException e)
			{
			}
		}
		ex.getResponseHeaders().add("Echo", ex.getRequestMethod());
		// A 404 still carries the echo body, yet the test expects Resp.body to stay null for it.
		ex.sendResponseHeaders(uri.startsWith("/missing") ? 404 : 200, reply.length);
		ex.getResponseBody().write(reply);
		ex.close();
	}
	
	/**
	 * Generic so an HttpsServer passes through with its own type for the HTTPS test.
	 */
	static <T extends HttpServer> T start(T server)
	{
		server.createContext("/", DboxHttpClientTest::echo);
		// A cached pool keeps the sleeping /slow handler from holding up other exchanges.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}
	
	/** A URL on a port where nothing listens. */
	static String deadUrl() throws IOException
	{
		// Port 0 picks a free port, and closing the socket leaves it with no listener, so a
		// connection there is refused and should give code 0.3.
		ServerSocket socket = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
		socket.close();
		return "http://127.0.0.1:" + socket.getLocalPort() + "/";
	}
	
	@Rule
	public TemporaryFolder	tmp		= new TemporaryFolder();
	
	private HttpServer		server;
	
	private String			base;
	
	private DboxHttpClient	client	= new DboxHttpClient(Resp.class);
	
	@Before
	public void startServer() throws IOException
	{
		// Port 0 again; the real port is read back to build base.
		server = start(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}
	
	@After
	public void stopServer()
	{
		server.stop(0);
	}
	
	/** A file body larger than the clients' 128 KB copy buffer. */
	private File bigFile(String content) throws IOException
	{
		File file = tmp.newFile();
		Files.write(file.toPath(), content.getBytes("UTF-8"));
		return file;
	}
	
	/**
	 * 200 × 1024 = 204800 'x' chars, one byte each in UTF-8, above the 131072 bytes of 128 KB.
	 */
	private static final String	BIG	= new String(new char[200 * 1024]).replace('\0', 'x');
	
	@Test
	public void getGivesTheBodyOn200AndNoBodyOtherwise() throws Exception
	{
		Resp ok = (Resp) client.get(base + "/a?x=1", Collections.singletonMap("Accept", "text/plain"), "UTF-8", 2000, 2000);
		assertEquals(200, ok.getHttpStatus());
		assertEquals("GET /a?x=1 ", ok.body);
		// The plain client passes the caller's Accept header on unchanged, unlike the HTTPS
		// client.
		assertEquals("text/plain", accept);
		
		Resp missing = (Resp) client.get(base + "/missing", null, "UTF-8", 2000, 2000);
		assertEquals(404, missing.getHttpStatus());
		// Null shows the body of the 404 was not read into Resp.
		assertNull(missing.body);
	}
	
	@Test
	public void postSendsStringAndFileBodies() throws Exception
	{
		Resp resp = (Resp) client.post(base + "/p", null, "a=1&b=2", "UTF-8", 2000, 2000);
		assertEquals("POST /p a=1&b=2", resp.body);
		assertEquals(Collections.singletonList("POST"), resp.getRespHeader().get("Echo"));
		
		// The echo must hold all 204800 chars, so every chunk of the file has to be sent.
		assertEquals("POST /f " + BIG, ((Resp) client.post(base + "/f", null, bigFile(BIG), "UTF-8", 2000, 2000)).body);
	}
	
	@Test
	public void putSendsStringAndFileBodies() throws Exception
	{
		Resp resp = (Resp) client.put(base + "/p", null, "text", "UTF-8", 2000, 2000);
		assertEquals("PUT /p text", resp.body);
		assertEquals(Collections.singletonList("PUT"), resp.getRespHeader().get("Echo"));
		
		assertEquals("PUT /f " + BIG, ((Resp) client.put(base + "/f", null, bigFile(BIG), "UTF-8", 2000, 2000)).body);
	}
	
	@Test
	public void deleteSendsItsParametersAsTheBody() throws Exception
	{
		Resp resp = (Resp) client.delete(base + "/d", null, params(), "UTF-8", 2000, 2000);
		// The parameters are form-encoded into the DELETE body, with the space in b sent as "+".
		assertEquals("DELETE /d a=1&b=x+y", resp.body);
		assertEquals(Collections.singletonList("DELETE"), resp.getRespHeader().get("Echo"));
	}
	
	@Test
	public void callbackGetPutsTheParametersInTheQuery() throws Exception
	{
		Recorder recorder = new Recorder();
		// The parameters are joined to the existing query with "&", giving /q?x=1&a=1&b=x+y.
		client.get(base + "/q?x=1", null, params(), "UTF-8", recorder, 2000, 2000);
		assertEquals("GET /q?x=1&a=1&b=x+y ", ((Resp) recorder.resp).body);
	}
	
	@Test
	public void callbackPostSendsTheFormBody() throws Exception
	{
		Recorder recorder = new Recorder();
		client.post(base + "/p", null, params(), "UTF-8", recorder, 2000, 2000);
		assertEquals("POST /p a=1&b=x+y", ((Resp) recorder.resp).body);
	}
	
	@Test
	public void callbackHandsOnTheError() throws Exception
	{
		Recorder recorder = new Recorder();
		// Headers, parameters and charset are all null; the refused connection should reach
		// onError with code 0.3, not an exception.
		client.delete(deadUrl(), null, null, null, recorder, 1000, 1000);
		assertEquals("0.3", recorder.error.getCode());
	}
	
	@Test
	public void failuresCarryTheirCodes() throws Exception
	{
		// A URL with no scheme is expected to give code 0.2.
		assertEquals("0.2", assertThrows(DboxHTTPClientException.class, () -> client.get("no-scheme/", null, null, 1000, 1000)).getCode());
		String dead = deadUrl();
		assertEquals("0.3", assertThrows(DboxHTTPClientException.class, () -> client.get(dead, null, null, 1000, 1000)).getCode());
		assertEquals("0.1", assertThrows(DboxHTTPClientException.class, () -> client.get(base + "/slow", null, null, 1000, 200)).getCode());
		DboxHttpClient noStream = new DboxHttpClient(NoStreamResp.class);
		// The server answers 200, but NoStreamResp has no stream constructor, so the expected code
		// is 0.6.
		assertEquals("0.6", assertThrows(DboxHTTPClientException.class, () -> noStream.get(base + "/", null, null, 1000, 1000)).getCode());
	}
	
	@Test
	public void utf8ToUnicodeEscapesOnlyNonAscii()
	{
		assertEquals("http://h/a?b=c", StringUtil.utf8ToUnicode("http://h/a?b=c"));
		assertEquals("http://h/a\\u4e2d", StringUtil.utf8ToUnicode("http://h/a中"));
	}
}
