/*
 * Puts Selenium's HTTP client interface onto one Apache client, built once in the constructor and
 * shared by every client that builder() creates. Each created client is a lambda bound to its base
 * URL. Each request it gets is copied into an Apache request, run, and its answer copied back into
 * a Selenium response.
 */
package Utils;

import java.io.IOException;
import java.net.URL;

import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.openqa.selenium.remote.http.HttpClient;
import org.openqa.selenium.remote.http.HttpRequest;
import org.openqa.selenium.remote.http.HttpResponse;

/**
 * A Selenium HTTP client factory whose clients send every WebDriver command through one Apache
 * client built from the given builder, so the commands take its proxy and credentials.
 */
public class MyHttpClientFactory implements HttpClient.Factory {

	private final CloseableHttpClient client;

	public MyHttpClientFactory(HttpClientBuilder builder) {
		// A proxy may close a connection after each answer without saying so: never reuse one.
		this.client = builder.setConnectionReuseStrategy(NoConnectionReuseStrategy.INSTANCE).build();
	}

	@Override
	public HttpClient.Builder builder() {
		// Each call yields a builder, and each client it creates differs only in the base URL
		// captured by the lambda.
		return new HttpClient.Builder() {
			@Override
			public HttpClient createClient(URL url) {
				return request -> execute(url, request);
			}
		};
	}

	private HttpResponse execute(URL url, HttpRequest request) throws IOException {
		RequestBuilder apacheRequest = RequestBuilder.create(request.getMethod().toString())
				.setUri(url.toString().replaceAll("/$", "") + request.getUri());
		for (String name : request.getHeaderNames()) {
			// The Apache client sets Content-Length from the entity and Host from the target
			// itself, and it rejects a request that already carries Content-Length, so neither
			// header is copied.
			if (!name.equalsIgnoreCase(HttpHeaders.CONTENT_LENGTH) && !name.equalsIgnoreCase(HttpHeaders.HOST)) {
				for (String value : request.getHeaders(name)) {
					apacheRequest.addHeader(name, value);
				}
			}
		}
		byte[] content = request.getContent();
		// Requests without a body, such as GETs, are sent without an entity.
		if (content != null && content.length > 0) {
			apacheRequest.setEntity(new ByteArrayEntity(content));
		}
		// The body is read fully before try-with-resources closes the response and frees its
		// connection.
		try (CloseableHttpResponse apacheResponse = client.execute(apacheRequest.build())) {
			HttpResponse response = new HttpResponse();
			response.setStatus(apacheResponse.getStatusLine().getStatusCode());
			for (Header header : apacheResponse.getAllHeaders()) {
				response.addHeader(header.getName(), header.getValue());
			}
			// A response without an entity yields an empty body instead of null.
			response.setContent(apacheResponse.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(apacheResponse.getEntity()));
			return response;
		}
	}

	/**
	 * Nothing to release: the one shared client lives as long as this factory, and connections are
	 * never kept for reuse.
	 */
	@Override
	public void cleanupIdleClients() {
	}
}
