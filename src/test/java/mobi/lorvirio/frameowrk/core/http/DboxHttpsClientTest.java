/*
 * Runs the HTTPS client against a JDK HttpsServer that uses the echo handler from the plain test
 * and presents the key pair from the localhost.p12 resource. Each test starts its own server, and
 * its asserts match the echoed text, the shared accept field and the Echo response header.
 */
package mobi.lorvirio.frameowrk.core.http;

import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Collections;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import mobi.lorvirio.frameowrk.core.http.DboxHttpClientTest.Resp;

/** Runs against an HttpsServer with the self-signed localhost.p12, which the pom makes the trust store. */
public class DboxHttpsClientTest
{
	private HttpsServer		server;
	
	private String			base;
	
	private DboxHttpsClient	client	= new DboxHttpsClient(Resp.class);
	
	@Before
	public void startServer() throws Exception
	{
		char[] password = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		// Loads the key pair for the server side; client-side trust is not set up in this class.
		keyStore.load(getClass().getResourceAsStream("/localhost.p12"), password);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext context = SSLContext.getInstance("TLS");
		// Only key managers are given; the null trust managers and random source leave those to
		// the defaults.
		context.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		// Reuses the echo handler and cached pool, so replies match the plain test's format.
		DboxHttpClientTest.start(server);
		base = "https://127.0.0.1:" + server.getAddress().getPort();
	}
	
	@After
	public void stopServer()
	{
		server.stop(0);
	}
	
	@Test
	public void getAlwaysAcceptsJson() throws Exception
	{
		Resp resp = (Resp) client.get(base + "/g?x=1", Collections.singletonMap("Accept", "text/plain"), "UTF-8", 2000, 2000);
		assertEquals(200, resp.getHttpStatus());
		assertEquals("GET /g?x=1 ", resp.body);
		// Although the caller asked for text/plain, the server saw application/json, so the HTTPS
		// client replaces the Accept header.
		assertEquals("application/json", DboxHttpClientTest.accept);
	}
	
	@Test
	public void postAndPutSendStringBodies() throws Exception
	{
		Resp post = (Resp) client.post(base + "/p", null, "a=1", "UTF-8", 2000, 2000);
		assertEquals("POST /p a=1", post.body);
		assertEquals(Collections.singletonList("POST"), post.getRespHeader().get("Echo"));
		// PUT sends its string body just as POST does.
		assertEquals("PUT /p b=2", ((Resp) client.put(base + "/p", null, "b=2", "UTF-8", 2000, 2000)).body);
		// A null or non-String body is sent empty, as the HTTP client does.
		assertEquals("PUT /p ", ((Resp) client.put(base + "/p", null, null, "UTF-8", 2000, 2000)).body);
		assertEquals("POST /p ", ((Resp) client.post(base + "/p", null, 1, "UTF-8", 2000, 2000)).body);
	}
	
	@Test
	public void deleteSendsItsParametersAsTheBody() throws Exception
	{
		// Same parameters as the plain test, so the expected body is again a=1&b=x+y.
		Resp resp = (Resp) client.delete(base + "/d", null, DboxHttpClientTest.params(), "UTF-8", 2000, 2000);
		assertEquals("DELETE /d a=1&b=x+y", resp.body);
	}
}
