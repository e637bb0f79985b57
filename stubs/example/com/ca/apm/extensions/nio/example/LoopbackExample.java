// Example that plays the agent's part (the agent itself can't be had): it reads the PBD, creates each
// tracer as the agent would, and calls it where the PBD says around a real HttpCore NIO server and a
// real HttpAsyncClient exchanging three requests on 127.0.0.1.
package com.ca.apm.extensions.nio.example;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.StandInAgent;
import com.wily.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.util.properties.AttributeListing;
import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpMessage;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.config.ConnectionConfig;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.nio.DefaultHttpServerIODispatch;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.apache.http.impl.nio.conn.PoolingNHttpClientConnectionManager;
import org.apache.http.impl.nio.reactor.DefaultConnectingIOReactor;
import org.apache.http.impl.nio.reactor.DefaultListeningIOReactor;
import org.apache.http.impl.nio.reactor.IOReactorConfig;
import org.apache.http.impl.nio.reactor.IOSessionImpl;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.nio.NHttpClientConnection;
import org.apache.http.nio.NHttpServerConnection;
import org.apache.http.nio.protocol.BasicAsyncRequestHandler;
import org.apache.http.nio.protocol.BasicAsyncRequestProducer;
import org.apache.http.nio.protocol.BasicAsyncResponseConsumer;
import org.apache.http.nio.protocol.HttpAsyncRequestExecutor;
import org.apache.http.nio.protocol.HttpAsyncService;
import org.apache.http.nio.protocol.UriHttpAsyncRequestHandlerMapper;
import org.apache.http.nio.reactor.IOEventDispatch;
import org.apache.http.nio.reactor.IOReactorException;
import org.apache.http.nio.reactor.IOSession;
import org.apache.http.nio.reactor.ListenerEndpoint;
import org.apache.http.protocol.HttpProcessorBuilder;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Reads the PBD resource into tracers and probes, then runs a loopback HTTP exchange in which each
 * traced spot calls start before its work and finish after it, as the agent would. The spots are
 * the client's three execute overloads, the server's requestReceived, the client's
 * responseReceived, and each read or write event of the client reactor. loadPbd must run first,
 * because start and finish look the tracer up by key and a missing key throws
 * NullPointerException. The server reactor runs on its own thread, and main waits for its endpoint
 * to bind before building the client.
 */
public class LoopbackExample {
	static final IAgent agent = new StandInAgent();
	/**
	 * Keyed by the simple name of the traced method's first object parameter type, such as
	 * "HttpHost"; a later PBD line with the same key replaces the earlier tracer and probe.
	 */
	static final Map<String, ASingleInstanceTracerFactory> tracers = new HashMap<String, ASingleInstanceTracerFactory>();
	static final Map<String, ProbeIdentification> probes = new HashMap<String, ProbeIdentification>();

	/**
	 * Creates a tracer for each TraceOneMethodOfClass line, with the class and parameters of its name,
	 * keyed by the simple name of the traced method's first parameter type.
	 */
	static void loadPbd() throws Exception {
		// Tracer name from SetTracerClassMapping mapped to the tracer's class name; parameters
		// gets an empty listing under the same name.
		Map<String, String> tracerClasses = new HashMap<String, String>();
		Map<String, AttributeListing> parameters = new HashMap<String, AttributeListing>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				LoopbackExample.class.getResourceAsStream("/ApacheNioCorrelation.pbd"), "UTF-8"));
		for (String line = reader.readLine(); line != null; line = reader.readLine()) {
			// At most five words, so a quoted metric name with spaces stays in the last word,
			// though metricName is taken from the whole line between its first and last quotes.
			String[] words = line.trim().split(" +", 5);
			if (words[0].equals("SetTracerClassMapping:")) {
				tracerClasses.put(words[1], words[2]);
				parameters.put(words[1], new AttributeListing());
			} else if (words[0].equals("SetTracerParameter:")) {
				// A SetTracerParameter line for a tracer not yet mapped finds no listing and
				// throws NullPointerException, so mapping lines must come first.
				parameters.get(words[1]).setProperty(words[2], words[3]);
			} else if (words[0].equals("TraceOneMethodOfClass:")) {
				// For words[2] "execute(Lorg/apache/http/HttpHost;...)..." method is "execute" and
				// descriptor is everything from '(' onward.
				String method = words[2].substring(0, words[2].indexOf('('));
				String descriptor = words[2].substring(method.length());
				String metricName = line.substring(line.indexOf('"') + 1, line.lastIndexOf('"'));
				ProbeIdentification probe = new ProbeIdentification(words[1], method, descriptor, metricName);
				// Takes the text between the last '/' before the first ';' and that ';', so
				// "(Lorg/apache/http/HttpHost;..." gives "HttpHost"; a descriptor with no ';'
				// makes substring throw.
				String key = descriptor.substring(descriptor.lastIndexOf('/', descriptor.indexOf(';')) + 1, descriptor.indexOf(';'));
				// The tracer named in words[3] must have been mapped and its class needs an
				// (IAgent, AttributeListing, ProbeIdentification, Object) constructor; the last
				// argument is passed as null.
				tracers.put(key, (ASingleInstanceTracerFactory) Class.forName(tracerClasses.get(words[3]))
						.getConstructor(IAgent.class, AttributeListing.class, ProbeIdentification.class, Object.class)
						.newInstance(agent, parameters.get(words[3]), probe, null));
				probes.put(key, probe);
				System.out.println("PBD: " + words[3] + " traces " + probe + " as \"" + metricName + "\"");
			}
		}
		reader.close();
	}

	/** What the agent does on entry to a traced method; null when the tracer is shut off. */
	static InvocationData start(String method, Object... arguments) {
		// A shut-off tracer gets no start, and the null return makes finish skip it too.
		if (tracers.get(method).ITracerFactory_isShutoff()) {
			return null;
		}
		// The data carries the probe and the traced method's arguments, so the tracer sees them as
		// it would for a real call.
		InvocationData data = new InvocationData(probes.get(method), arguments);
		tracers.get(method).ITracer_startTrace(0, data);
		return data;
	}

	/** What the agent does on exit from a traced method. */
	static void finish(String method, InvocationData data) {
		if (data != null) {
			tracers.get(method).ITracer_finishTrace(0, data);
		}
	}

	static String corId(HttpMessage message) {
		Header header = message.getFirstHeader("CorID");
		return header == null ? "none" : header.getValue();
	}

	/** One traced client call, whose first parameter type is named by method. */
	static void execute(String method, HttpRequest request, Callable<Future<HttpResponse>> execute, Object... arguments)
			throws Exception {
		// The CorID header is read after start, so the printed value shows what the tracer put on
		// the request, or "none".
		InvocationData data = start(method, arguments);
		System.out.println("Client: execute(" + method + ", ...) set CorID " + corId(request));
		try {
			// get() blocks until the response arrives, so finish runs only after the whole
			// exchange, including responseReceived on the reactor thread.
			System.out.println("Client: " + execute.call().get().getStatusLine());
		} finally {
			finish(method, data);
		}
	}

	public static void main(String[] args) throws Exception {
		loadPbd();

		UriHttpAsyncRequestHandlerMapper handlers = new UriHttpAsyncRequestHandlerMapper();
		// Only "/with-corid" echoes the server thread's current correlation back as a CorID
		// header, so the client sees that header on the second request alone.
		handlers.register("*", new BasicAsyncRequestHandler((request, response, context) -> {
			if (request.getRequestLine().getUri().equals("/with-corid")) {
				response.setHeader("CorID", CorrelationId.getCurrent());
			}
			response.setEntity(new StringEntity("ok"));
		}));
		HttpAsyncService service = new HttpAsyncService(HttpProcessorBuilder.create()
				.add(new ResponseContent()).add(new ResponseConnControl()).build(), handlers) {
			public void requestReceived(NHttpServerConnection conn) throws IOException, HttpException {
				// Read before start, so the output separates the header that came over the wire
				// from the correlation the tracer sets.
				String received = corId(conn.getHttpRequest());
				InvocationData data = start("NHttpServerConnection", conn);
				System.out.println("Server: " + conn.getHttpRequest().getRequestLine().getUri() + " on " + conn + " came with CorID "
						+ received + ", correlation " + CorrelationId.getCurrent());
				try {
					// Running super between start and finish keeps its handling on this thread
					// inside the open trace.
					super.requestReceived(conn);
				} finally {
					finish("NHttpServerConnection", data);
				}
			}
		};
		final DefaultListeningIOReactor server = new DefaultListeningIOReactor(IOReactorConfig.DEFAULT);
		// Port 0 lets the OS pick a free port; waitFor below blocks until it is bound, so
		// getAddress gives the real port.
		ListenerEndpoint endpoint = server.listen(new InetSocketAddress("127.0.0.1", 0));
		Thread serverThread = new Thread(() -> {
			try {
				// execute blocks serving events until shutdown, hence the separate thread.
				server.execute(new DefaultHttpServerIODispatch<HttpAsyncService>(service, ConnectionConfig.DEFAULT));
			} catch (IOException e) {
				e.printStackTrace();
			}
		});
		serverThread.start();
		endpoint.waitFor();
		HttpHost host = new HttpHost("127.0.0.1", ((InetSocketAddress) endpoint.getAddress()).getPort());

		// The session's private SelectionKey is read reflectively so the SelectionKey tracer gets
		// it as first argument, as in processEvent(SelectionKey).
		final Field keyField = IOSessionImpl.class.getDeclaredField("key");
		keyField.setAccessible(true);
		// Only inputReady and outputReady run inside a SelectionKey trace; the other events pass
		// straight through.
		DefaultConnectingIOReactor reactor = new DefaultConnectingIOReactor(IOReactorConfig.DEFAULT) {
			public void execute(final IOEventDispatch dispatch) throws InterruptedIOException, IOReactorException {
				// processEvent(SelectionKey) runs the dispatch's inputReady when the key is readable
				// and its outputReady when it is writable.
				super.execute(new IOEventDispatch() {
					public void connected(IOSession session) {
						dispatch.connected(session);
					}

					public void inputReady(IOSession session) {
						processEvent(session, () -> dispatch.inputReady(session));
					}

					public void outputReady(IOSession session) {
						processEvent(session, () -> dispatch.outputReady(session));
					}

					public void timeout(IOSession session) {
						dispatch.timeout(session);
					}

					public void disconnected(IOSession session) {
						dispatch.disconnected(session);
					}

					void processEvent(IOSession session, Runnable event) {
						try {
							InvocationData data = start("SelectionKey", keyField.get(session));
							try {
								event.run();
							} finally {
								finish("SelectionKey", data);
							}
						} catch (IllegalAccessException e) {
							// IOEventDispatch methods declare no checked exceptions, so the
							// reflective failure is rethrown unchecked.
							throw new IllegalStateException(e);
						}
					}
				});
			}
		};
		HttpAsyncRequestExecutor executor = new HttpAsyncRequestExecutor() {
			public void responseReceived(NHttpClientConnection conn) throws HttpException, IOException {
				String received = corId(conn.getHttpResponse());
				InvocationData data = start("NHttpClientConnection", conn);
				System.out.println("Client: response came with CorID " + received + ", correlation "
						+ CorrelationId.getCurrent());
				try {
					super.responseReceived(conn);
				} finally {
					finish("NHttpClientConnection", data);
				}
			}
		};
		CloseableHttpAsyncClient client = HttpAsyncClients.custom()
				.setConnectionManager(new PoolingNHttpClientConnectionManager(reactor)).setEventHandler(executor).build();
		client.start();

		HttpGet get = new HttpGet("http://" + host.toHostString() + "/a/b/c");
		// Each request uses a different execute overload, keyed by its first parameter type; the
		// arguments mirror that overload's parameters, with a null callback.
		execute("HttpUriRequest", get, () -> client.execute(get, null), get, null);
		BasicHttpRequest request = new BasicHttpRequest("GET", "/with-corid");
		execute("HttpHost", request, () -> client.execute(host, request, null), host, request, null);
		BasicHttpRequest produced = new BasicHttpRequest("GET", "/producer");
		BasicAsyncRequestProducer producer = new BasicAsyncRequestProducer(host, produced);
		BasicAsyncResponseConsumer consumer = new BasicAsyncResponseConsumer();
		execute("HttpAsyncRequestProducer", produced, () -> client.execute(producer, consumer, null), producer, consumer, null);

		client.close();
		// Gives the server reactor 1000 ms to shut down; the join then lets main end only after
		// the server thread does.
		server.shutdown(1000);
		serverThread.join();
	}
}
