package com.alnedor.amelia_admin_client;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main Amelia API client class.
 * 
 *
 */
public class AmeliaAdminClient {

	/**
	 * Logger object
	 */
	private static final Logger log = LoggerFactory.getLogger(AmeliaAdminClient.class);

	/**
	 * Amelia base URL
	 */
	public String baseUrl = null;
	/**
	 * HTTP client
	 */
	public HttpClient client = null;
	/**
	 * ID of the current domain
	 */
	public int domainId = -1;
	/**
	 * Authentication indicator
	 */
	public boolean loginSuccess = false;
	/**
	 * HttpClientBuilder for the current session
	 */
	public HttpClientBuilder clientBuilder;
	/**
	 * Request counter - used only in RPC
	 */
	protected int requestCount;
	/**
	 * Current session ID
	 */
	protected String sessionId = null;
	/**
	 * Current cookie store
	 */
	protected CookieStore store = null;
	/**
	 * Current XSRF token
	 */
	protected UUID token = null;
	/**
	 * Code of the current domain
	 */
	public String domainCode;

	/**
	 * Creates a new client with the given base URL
	 * 
	 * @param baseUrl
	 */
	public AmeliaAdminClient(String baseUrl) {
		this();
		setBaseUrl(baseUrl);
	}

	/**
	 * Creates a new client without setting the base URL
	 */
	public AmeliaAdminClient() {
		this.requestCount = 1;
	}

	/**
	 * Sets the API base URL.
	 * 
	 * @param baseUrl
	 *            Base URL (complete with protocol and path)
	 */
	public void setBaseUrl(String baseUrl) {
		try {
			URL parsedUrl = new URL(baseUrl);
			this.baseUrl = parsedUrl.getProtocol() + "://" + parsedUrl.getAuthority();
		} catch (MalformedURLException e) {
			log.error("The given URL cannot be parsed.");
			throw new IllegalArgumentException("The given URL cannot be parsed.", e);
		}
	}

	/**
	 * Retrieves the domain ID of the domain corresponding to the given domain
	 * code or name.
	 * 
	 * @param domainCode
	 * @return
	 */
	public boolean getDomainId(String domainCode) {
		try {
			if (baseUrl == null) {
				log.error("No base URL set. Set it first with setBaseUrl(url)!");
				return false;
			}
			if (loginSuccess == false) {
				log.error("Not logged in, or login failed!");
				return false;
			}

			HttpGet domainsRequest = new HttpGet(baseUrl + "/Amelia/conversation/domains");
			addHeaders(domainsRequest);

			// The new client is built from clientBuilder so it uses the cookie store that
			// updateToken maintains. clientBuilder exists only after initSession has run.
			rebuildClient();
			HttpResponse domainsResponse = client.execute(domainsRequest);
			// Any response may carry a new XSRF token or SESSION cookie. Each one goes through
			// updateToken before addHeaders reads them for the next request.
			updateToken(domainsResponse);
			JsonArray domainsArray = new JsonParser().parse(new InputStreamReader(domainsResponse.getEntity().getContent())).getAsJsonArray();

			// Codes are matched first and names only if no code matched, and the loop condition
			// stops at the first hit. The search starts afresh, so a later call can switch to
			// another domain, and fails if that domain is not found.
			domainId = -1;
			for (int i = 0; i < domainsArray.size() && domainId == -1; i++) {
				JsonObject domain = domainsArray.get(i).getAsJsonObject();
				// An entry without "code" or "name" throws, and the outer catch turns that into
				// false.
				if (domain.get("code").getAsString().equals(domainCode)) {
					domainId = domain.get("domainId").getAsInt();
					this.domainCode = domainCode;
				}
			}
			if (domainId == -1) {
				for (int i = 0; i < domainsArray.size() && domainId == -1; i++) {
					JsonObject domain = domainsArray.get(i).getAsJsonObject();
					if (domain.get("name").getAsString().equals(domainCode)) {
						domainId = domain.get("domainId").getAsInt();
						this.domainCode = domain.get("code").getAsString();
					}
				}
			}

			if (domainId != -1) {
				/*
				 * Perform a SetCurrentDomainRequest to tell Amelia the domain
				 * has changed
				 */
				rebuildClient();
				HttpPost setCurrentDomainRequest = new HttpPost(baseUrl + "/Amelia/bpn/setCurrentDomain");
				String payload = String.format("domainId=%d", domainId);

				setCurrentDomainRequest.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				addHeaders(setCurrentDomainRequest);
				setCurrentDomainRequest.setHeader("Accept", "*/*");
				setCurrentDomainRequest.setEntity(new StringEntity(payload));

				log.debug("SCDR request: " + setCurrentDomainRequest.toString());
				HttpResponse setCurrentDomainResponse = client.execute(setCurrentDomainRequest);
				log.debug("SCDR response: " + setCurrentDomainResponse.toString());

				updateToken(setCurrentDomainResponse);

				/*
				 * Perform the getAllPaths request to enable the newly set
				 * domain.
				 */
				HttpGet getAllPathsRequest = new HttpGet(baseUrl
						+ "/Amelia/bpn/getAllPaths?node=root&"
						+ String.format("domainId=%d&_dc=%d", domainId, Calendar.getInstance().getTimeInMillis() / 1000));
				addHeaders(getAllPathsRequest);
				HttpResponse getAllPathsResponse = client.execute(getAllPathsRequest);
				log.debug("GAPR response: " + getResponseAsString(getAllPathsResponse));
				log.debug("Headers: " + getAllPathsResponse.toString());
				updateToken(getAllPathsResponse);
			}

			return domainId != -1;
		} catch (Exception ex) {
			log.error(Arrays.toString(ex.getStackTrace()));
			return false;
		}

	}

	/**
	 * Adds all basic headers to a given request.
	 * 
	 * @param request
	 */
	public void addHeaders(HttpRequest request) {
		// token is set only by initSession or updateToken, so calling this before initSession
		// throws NullPointerException.
		request.addHeader("X-CSRF-TOKEN", token.toString());
		request.addHeader("Accept", "application/json");
		request.addHeader("Host", baseUrl.substring(baseUrl.lastIndexOf("://") + 3));
		request.addHeader("Origin", baseUrl);
		request.addHeader("Connection", "keep-alive");
		request.addHeader("Referer", baseUrl + "/Amelia/index.html");
	}

	/**
	 * Closes the current client, releasing its connections, and creates a new one with the current
	 * HttpClientBuilder.
	 */
	protected void rebuildClient() {
		HttpClientUtils.closeQuietly(this.client);
		this.client = clientBuilder.build();
	}

	/**
	 * Reads the response and updates the current XSRF token and session cookie.
	 * 
	 * @param response
	 */
	private void updateToken(HttpResponse response) {
		Header[] tokenHeaders = response.getHeaders("X-CSRF-TOKEN");
		if (tokenHeaders.length > 0) {
			// Only the first token header counts, and a value that is not UUID-shaped throws
			// IllegalArgumentException out to the caller.
			token = UUID.fromString(tokenHeaders[0].getValue());
		}
		Header[] cookieHeaders = response.getHeaders("Set-Cookie");
		if (cookieHeaders.length > 0) {
			String fullCookie = cookieHeaders[0].getValue();
			// Only the first Set-Cookie header is read. In standard cookie syntax each ";" is
			// followed by a space, so SESSION matches only as the first crumb, as in "SESSION=abc;
			// Path=/Amelia/".
			String[] crumbs = fullCookie.split(";");
			for (String crumb : crumbs) {
				if (crumb.startsWith("SESSION=")) {
					sessionId = crumb.replace("SESSION=", "");
					BasicClientCookie cookie = new BasicClientCookie("SESSION", sessionId);
					cookie.setDomain(java.net.URI.create(baseUrl).getHost());
					cookie.setPath("/Amelia/");
					// The store is cleared before adding, so it holds exactly one SESSION cookie
					// and loses any other cookie collected so far.
					store.clear();
					store.addCookie(cookie);
				}
			}
		}
	}

	/**
	 * Reads an HTTP response's content and returns it as a string.
	 * 
	 * @param response
	 * @return
	 * @throws IOException
	 * @throws UnsupportedOperationException
	 */
	protected String getResponseAsString(HttpResponse response) throws IOException, UnsupportedOperationException {
		return EntityUtils.toString(response.getEntity());
	}

	/**
	 * Logs into Amelia with the given credentials.
	 * 
	 * @param username
	 * @param password
	 * @return True if the login attempt succeeded, false otherwise.
	 */
	public boolean login(String username, String password) {
		try {
			if (baseUrl == null) {
				log.error("No base URL set. Set it first with setBaseUrl(url)!");
				return false;
			}
			// An existing client is reused; the init endpoint is called only while client is still
			// null.
			initSession(false);

			HttpPost loginRequest = new HttpPost(baseUrl + "/Amelia/login");
			loginRequest.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			addHeaders(loginRequest);

			rebuildClient();

			String body = String.format("username=%s&password=%s", URLEncoder.encode(username, "UTF-8"),
					URLEncoder.encode(password, "UTF-8"));
			loginRequest.setEntity(new StringEntity(body, Charset.forName("UTF8")));

			HttpResponse loginResponse = client.execute(loginRequest);

			String loginResponseString = getResponseAsString(loginResponse);
			try {
				JsonObject loginResponseContent = new JsonParser().parse(loginResponseString).getAsJsonObject();
				// A missing "success" field throws here. The inner catch logs the raw body and
				// rethrows, and the outer catch returns false.
				if (!loginResponseContent.get("success").getAsBoolean()) {
					log.error("Login failed because " + loginResponseContent.get("cause").getAsString());
				}
				// The token and cookie are updated even when the login was refused.
				updateToken(loginResponse);
				return loginSuccess = loginResponseContent.get("success").getAsBoolean();
			} catch (Exception ex) {
				log.error("Login failed with exception. Response is {}.",
						loginResponseString);
				throw ex;
			}
		} catch (Exception ex) {
			log.error(Arrays.toString(ex.getStackTrace()));
			return false;
		}
	}

	/**
	 * Initializes a session if it isn't already initialized.
	 * 
	 * @param force
	 *            If true, will initialize a session regardless of whether a
	 *            session has been previously initialized.
	 * @return True if successful, false otherwise.
	 */
	public boolean initSession(boolean force) {
		try {
			if (force || client == null) {
				int conn_timeout = 30000;

				// These 30-second timeouts apply to the init request only; later clients use the
				// builder's defaults.
				RequestConfig cfg = RequestConfig.custom()
						.setConnectionRequestTimeout(conn_timeout).setConnectTimeout(conn_timeout).setSocketTimeout(conn_timeout).build();

				// This first client has no cookie store and only fetches the session and token
				// from the init response body. skipCertificateValidation must be set before this
				// point to take effect.
				client = skipCertificateValidation?HttpClients
						.custom().setSSLSocketFactory(trustSelfSignedSocketFactory()).build():HttpClients.createDefault();
				HttpGet initRequest = new HttpGet(baseUrl + "/Amelia/httpSession/init");
				initRequest.setConfig(cfg);
				initRequest.addHeader("Accept", "application/json");
				HttpResponse response = client.execute(initRequest);
				HttpEntity responseEntity = response.getEntity();
				JsonParser parser = new JsonParser();
				JsonObject responseContent = parser.parse(new InputStreamReader(responseEntity.getContent())).getAsJsonObject();
				// The init body must hold "SESSION" and a UUID-shaped "X-CSRF-TOKEN". Anything
				// else throws, and the method returns false.
				sessionId = responseContent.get("SESSION").getAsString();
				token = UUID.fromString(responseContent.get("X-CSRF-TOKEN").getAsString());
				store = new BasicCookieStore();
				BasicClientCookie cookie = new BasicClientCookie("SESSION", sessionId);
				cookie.setDomain(java.net.URI.create(baseUrl).getHost());
				cookie.setPath("/Amelia/");
				store.addCookie(cookie);

				clientBuilder = HttpClientBuilder.create();
				clientBuilder.setDefaultCookieStore(store);
				if (skipCertificateValidation) clientBuilder.setSSLSocketFactory(trustSelfSignedSocketFactory());
				clientBuilder.useSystemProperties();
				rebuildClient();
			}

			return true;
		} catch (Exception ex) {
			log.error(Arrays.toString(ex.getStackTrace()));
			return false;
		}
	}

	/**
	 * If set to true, will skip SSL certificate validation.
	 */
	public boolean skipCertificateValidation = false;
	/**
	 * Creates a socket factory that accepts self-signed certificates.
	 * @return
	 */
	private static SSLConnectionSocketFactory trustSelfSignedSocketFactory() {
		try {
			SSLContextBuilder sslContextBuilder = new SSLContextBuilder();
			sslContextBuilder.loadTrustMaterial(null, new TrustSelfSignedStrategy());
			return new SSLConnectionSocketFactory(sslContextBuilder.build());
		} catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
			e.printStackTrace();
			// If the SSL context cannot be built, the trace is printed and the platform's default
			// factory is returned, so certificates are validated as usual.
			return SSLConnectionSocketFactory.getSystemSocketFactory();
		}
    }
	
	/**
	 * Converts the HTTP response's content to a JSON array.
	 * 
	 * @param response
	 * @return
	 * @throws IOException
	 */
	protected JsonArray getResponseAsJsonArray(HttpResponse response) throws IOException {
		return new JsonParser().parse(getResponseAsString(response)).getAsJsonArray();
	}

	/**
	 * Converts the HTTP response's content to a JSON object.
	 * 
	 * @param response
	 * @return
	 * @throws IOException
	 */
	protected JsonObject getResponseAsJsonObject(HttpResponse response) throws IOException {
		String responseAsString = getResponseAsString(response);
		try {
			return new JsonParser().parse(responseAsString).getAsJsonObject();
		}catch(Exception ex){
			log.error("Could not parse the following as a JSON:\r\n{}",responseAsString);
			throw ex;
		}
	}

	/**
	 * Helper method that performs a form POST call.
	 * 
	 * @param endpoint
	 *            Endpoint (relative to the server URL) where the call will be
	 *            done.
	 * @param parameters
	 *            Call payload.
	 * @return Server response to the call.
	 * @throws Exception
	 */
	protected HttpResponse performFormCall(String endpoint, Map<String, String> parameters) throws Exception {
		checkPreconditions();

		String payload = buildQueryString(parameters, true);

		// A slash is inserted only when neither side has one, so "Amelia/x" becomes "/Amelia/x".
		if(!endpoint.startsWith("/") && !baseUrl.endsWith("/")) endpoint = "/" + endpoint;

		HttpPost request = new HttpPost(baseUrl+endpoint);
		addHeaders(request);
		request.addHeader("Content-Type", "application/x-www-form-urlencoded");
		// addHeader appends, so the request carries both this Accept and the application/json one
		// from addHeaders.
		request.addHeader("Accept", "*/*");
		request.setEntity(new StringEntity(payload, Charset.forName("UTF8")));

		log.trace("Performing request to {}{} with payload {}", baseUrl, endpoint, payload);
		HttpResponse response = client.execute(request);

		log.debug("Request returned with code {}", response.getStatusLine().getStatusCode());
		return response;

	}

	/**
	 * Checks for common preconditions for a successful call, and if any are
	 * not met will throw an exception and print out an error in the log.
	 * 
	 * @throws Exception
	 */
	public void checkPreconditions() throws Exception {
		if (baseUrl == null) {
			log.error("No base URL set. Set it first with setBaseUrl(url)!");
			throw new Exception("Could not get the BPN tree - no session!");
		}
		if (loginSuccess == false) {
			log.error("Not logged in, or login failed!");
			throw new Exception("Could not get the BPN tree - not logged in!");
		}
		if (domainId == -1) {
			log.error("No domain!");
			throw new Exception("Could not get the BPN tree - no domain!");
		}

		// Each call gets a client freshly built from clientBuilder, so it carries the latest
		// SESSION cookie.
		rebuildClient();
	}

	/**
	 * Converts a map of parameters to an HTTP request query string.
	 * 
	 * @param parameters
	 *            The parameters map.
	 * @param addToken
	 *            If true, adds the domainId, a timestamp and the XSRF token
	 *            to the parameters.
	 * @return
	 * @throws UnsupportedEncodingException
	 * @throws Exception
	 */
	public String buildQueryString(Map<String, String> parameters, boolean addToken) throws UnsupportedEncodingException, Exception {
		if (parameters == null) {
			parameters = new HashMap<String,String>();
		}
		if (addToken) {
			// These entries are written into the caller's map, so a reused map keeps them, and _dc
			// changes on every call.
			parameters.put("domainId", Integer.toString(domainId));
			parameters.put("_dc", Long.toString((new Date().getTime())));
			// The token travels as the "userDetails" parameter here.
			parameters.put("userDetails", token.toString());
		}
		List<String> payloadComponents = new ArrayList<String>();
		// Entries with null values are skipped, and order follows HashMap iteration. Example:
		// {"q":"a b"} with domainId 42 yields parts such as "q=a+b", "domainId=42",
		// "_dc=1700000000000".
		for (String paramKey : parameters.keySet()) {
			if (parameters.get(paramKey) != null)
				payloadComponents.add(String.format("%s=%s",
						URLEncoder.encode(paramKey, "UTF-8"),
						URLEncoder.encode(parameters.get(paramKey), "UTF-8")));
		}

		return String.join("&", payloadComponents);
	}

	/**
	 * Helper method that performs a GET API call and returns the full
	 * HTTPResponse object.
	 * 
	 * @param endpoint
	 *            Endpoint (relative to the server URL) where the call will be
	 *            done.
	 * @param parameters
	 *            Call parameters.
	 * @param addToken
	 *            If true, adds a domainId and XSRF-TOKEN to the call.
	 * @return Server response to the call.
	 * @throws Exception
	 */
	protected HttpResponse performGetCall(String endpoint, Map<String, String> parameters, boolean addToken) throws Exception {
		checkPreconditions();
		String payload = buildQueryString(parameters, addToken);

		if(!endpoint.startsWith("/") && !baseUrl.endsWith("/")) endpoint = "/" + endpoint;
		// The "?" is appended even when the query is empty, giving ".../path?".
		String url = baseUrl + endpoint + "?" + payload;
		log.debug("Performing GET call to {}", url);

		HttpGet request = new HttpGet(url);
		addHeaders(request);
		request.removeHeaders("Accept");
		request.addHeader("Accept", "*/*");
		HttpResponse response = client.execute(request);

		log.debug("Request returned with code {}", response.getStatusLine().getStatusCode());
		return response;
	}

	/**
	 * Helper method that performs a multi-part call with form-like parameters
	 * (it does not include the domainId and the XSRF token).
	 * 
	 * @param endpoint
	 * @param textParts
	 * @param binaryParts
	 * @return
	 * @throws Exception
	 */
	protected HttpResponse performMultipartFormCall(String endpoint, Map<String, String> textParts,
			Map<String, BinaryPart> binaryParts) throws Exception {

		// No precondition check or client rebuild happens here, so the current client is used.
		// textParts and binaryParts must be non-null.
		if (!endpoint.startsWith("/") && !baseUrl.endsWith("/")) endpoint = "/" + endpoint;

		HttpPost request = new HttpPost(baseUrl + endpoint);
		addHeaders(request);

		// This boundary must match the one passed to setBoundary below, or the server cannot split
		// the parts.
		request.addHeader("Content-Type", "multipart/form-data; boundary=----AmeliaAdminClientFormBoundary0x1f595");
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.setCharset(Charset.forName("UTF8"));

		for(String textPartName : textParts.keySet()) {
			builder.addTextBody(textPartName, textParts.get(textPartName));
		}

		for (String binaryPartName : binaryParts.keySet()) {
			BinaryPart bin = binaryParts.get(binaryPartName);
			builder.addBinaryBody(binaryPartName, bin.theFile, ContentType.create(bin.type), bin.filename);
		}

		builder.setBoundary("----AmeliaAdminClientFormBoundary0x1f595");

		request.setEntity(builder.build());

		log.debug("Performing request to {}{} with multipart payload", baseUrl, endpoint);
		HttpResponse response = client.execute(request);

		log.debug("Request returned with code {}", response.getStatusLine().getStatusCode());
		return response;

	}

	/**
	 * Executes multiple RPC calls in a single request.
	 * 
	 * @param customHeaders
	 *            List of Key-value pairs of custom headers to add to the
	 *            request. Can be null.
	 * @param paramsAsArray
	 *            If true, will encode all the 'data' parts as arrays of
	 *            parameters, if false will put them as JSON objects.
	 * @param calls
	 *            RPC contents (in sets of a service name, a method name, and a
	 *            data map)
	 * @return
	 * @throws Exception
	 */
	protected HttpResponse performMultipleRpcCalls(Map<String, String> customHeaders, boolean paramsAsArray, RpcParams... calls) throws Exception {
		if (baseUrl == null) {
			log.error("No base URL set. Set it first with setBaseUrl(url)!");
			throw new Exception("Could not get the BPN tree - no session!");
		}
		if (loginSuccess == false) {
			log.error("Not logged in, or login failed!");
			throw new Exception("Could not get the BPN tree - not logged in!");
		}
		if (domainId == -1) {
			log.error("No domain!");
			throw new Exception("Could not get the BPN tree - no domain!");
		}

		rebuildClient();

		List<Map<String, Object>> payloads = new ArrayList<Map<String, Object>>();

		for (RpcParams call : calls) {
			/*
			 * Payload creation
			 */
			Map<String, Object> payload = new HashMap<String, Object>();
			payload.put("action", call.service);
			payload.put("method", call.method);
			payload.put("type", "rpc");
			payload.put("tid", Integer.toString(requestCount));

			log.debug("Adding RPC Call to batch for service {} with method {}", call.service, call.method);

			Map<String, Object> params = call.params != null ? call.params : new HashMap<String, Object>();
			// domainId is written into the caller's own params map.
			params.put("domainId", Integer.toString(domainId));

			// With paramsAsArray the map is wrapped in a one-element list, giving
			// "data":[{"domainId":"42"}]; otherwise it is sent as "data":{"domainId":"42"}.
			payload.put("data", paramsAsArray ? Arrays.asList(params) : params);
			payloads.add(payload);
			// The counter advances per batched call before the request is sent, so every tid in a
			// batch is distinct, e.g. "3", "4", "5".
			requestCount++;
		}

		String requestPayload = new Gson().toJson(payloads);

		HttpPost request = new HttpPost(baseUrl + "/Amelia/router");
		request.addHeader("Content-Type", "application/json");
		addHeaders(request);
		
		if (customHeaders != null) {
			for (String headerName : customHeaders.keySet()) {
				request.addHeader(headerName, customHeaders.get(headerName));
			}
		}
		
		log.debug("Payload: {}", requestPayload);
		request.setEntity(new StringEntity(requestPayload, Charset.forName("UTF8")));
		HttpResponse response = client.execute(request);
		log.debug("Request returned with code {}", response.getStatusLine().getStatusCode());
		return response;
	}

	/**
	 * Performs a single RPC call to Amelia.
	 * 
	 * @param service
	 *            Service to call
	 * @param method
	 *            Method to call
	 * @return The HTTP response
	 * @throws Exception
	 */
	protected HttpResponse performRpcCall(String service, String method) throws Exception {
		return performRpcCall(service, method, null, null);

	}

	/**
	 * Performs a single RPC call to Amelia.
	 * 
	 * @param service
	 *            Service to call
	 * @param method
	 *            Method to call
	 * @param params
	 *            'data' part of the request (specific to the service+method
	 *            combination)
	 * @return
	 * @throws Exception
	 */
	protected HttpResponse performRpcCall(String service, String method, Map<String, Object> params, Map<String, String> customHeaders) throws Exception {
		return performRpcCall(service, method, params, customHeaders, false);
	}
	
	/**
	 * Performs a single RPC call to Amelia.
	 * 
	 * @param service
	 *            Service to call
	 * @param method
	 *            Method to call
	 * @param params
	 *            'data' part of the request (specific to the service+method
	 *            combination)
	 * @return
	 * @throws Exception
	 */
	protected HttpResponse performRpcCall(String service, String method, Map<String, Object> params, Map<String, String> customHeaders, boolean shouldGet) throws Exception {
		checkPreconditions();

		Map<String, Object> payload = new HashMap<String, Object>();
		payload.put("action", service);
		payload.put("method", method);
		payload.put("type", "rpc");
		payload.put("tid", Integer.toString(requestCount));

		log.debug("Performing RPC Call to service {} with method {}", service, method);

		if (params == null) {
			params = new HashMap<String, Object>();
		}
		// When a map is given, domainId is written into the caller's map.
		params.put("domainId", Integer.toString(domainId));

		// Single calls always send data as a one-element array.
		payload.put("data", Arrays.asList(params));

		String requestPayload = new Gson().toJson(payload);

		HttpPost request = new HttpPost(baseUrl + "/Amelia/router");
		request.setEntity(new StringEntity(requestPayload, Charset.forName("UTF8")));
		request.addHeader("Content-Type", "application/json");
		addHeaders(request);

		if (customHeaders != null) {
			for (String headerName : customHeaders.keySet()) {
				// Custom headers are appended, so a name already set by addHeaders is sent twice.
				request.addHeader(headerName, customHeaders.get(headerName));
			}
		}

		HttpResponse response = client.execute(request);
		// The counter advances only after execute returns, so a request that throws leaves its tid
		// to be reused.
		requestCount++;
		log.debug("Request returned with code {}", response.getStatusLine().getStatusCode());
		return response;
	}

	/**
	 * Converts a generic map into a String -> String map
	 * 
	 * @param params
	 * @return
	 */
	private Map<String, String> toStringMap(Map<String, Object> params) {
		Map<String, String> output = new HashMap<String, String>();
		for(String key : params.keySet()) {
			// A null value throws NullPointerException.
			output.put(key, params.get(key).toString());
		}
		return output;
	}
}
