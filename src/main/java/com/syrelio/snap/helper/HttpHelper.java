/*
 * Builds the server endpoint URLs and sends HTTP requests to them through OkHttp. Each endpoint
 * constant is composed when the class loads, from the base address plus one of two service paths.
 * Each public send method creates a new OkHttpHelper, and with it a new OkHttpClient. GET encodes
 * name-value pairs into the query string and throws on I/O failure. The POST methods send a
 * form-encoded or a prebuilt multipart body and return either the response text or a fixed failure
 * message. The get...Parameters methods build the multipart bodies for subscribing to a workplace
 * and changing a PIN.
 */
package com.syrelio.snap.helper;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class HttpHelper {

	public final static String BASE_PRODUCTION_ADDRESS = "https://cms.example/API/Mobile/";
	
	public final static String BASE_STAGING_ADDRESS = "https://cms-staging.example/API/Mobile/";
	
	public final static String BASE_AMAZON_ADDRESS = "http://legacy.example/API/Mobile/";
	
	public final static String BASE_ADDRESS_GCLOUD = "https://uat.example/API/Mobile/";
	
	public final static String BASE_ADDRESS_GCLOUD_PRODUCTION = "https://api.example/API/Mobile/";
	
	/**
	 * Every endpoint below is built from this base when the class loads, so switching server means
	 * changing only this assignment, or setting the system property snap.base_address.
	 */
	public final static String BASE_ADDRESS = System.getProperty("snap.base_address", BASE_ADDRESS_GCLOUD_PRODUCTION);

	/**
	 * Static fields are initialised in textual order, so these service prefixes must stay below
	 * BASE_ADDRESS; placed above it, they would read it as null and build URLs starting with
	 * "null".
	 */
	private final static String SERVICE_2 = BASE_ADDRESS
			+ "Services2.asmx/";

	private final static String SERVICE_3 = BASE_ADDRESS
			+ "Services3.asmx/";

	/**
	 * Composed as BASE_ADDRESS + "Services3.asmx/" + "GetIssues"; moving an endpoint between
	 * SERVICE_2 and SERVICE_3 changes its URL path.
	 */
	public final static String GET_ISSUES_REQUEST = SERVICE_3 + "GetIssues";

	public final static String UPDATE_ISSUE_REQUEST = SERVICE_2 + "UpdateIssue";

	public final static String GET_LOCATIONS_REQUEST = SERVICE_2
			+ "GetLocations";

	public final static String GET_ISSUE_STATUSES = SERVICE_2
			+ "IssueStatuses";

	public final static String GET_CATEGORIES_REQUEST = SERVICE_2
			+ "GetAllCategories";

	public final static String STATISTICS_LIKE = SERVICE_2
			+ "StatisticsLike";

	public final static String LOGIN_REQUEST = SERVICE_2 + "Login";
	public final static String RESET_PIN_REQUEST = SERVICE_2 + "ResetPin";
	public final static String GET_WORKSPACE_CONFIGURATION = SERVICE_3
			+ "GetWorkSpaceConfiguration";
	public final static String SUBSCRIBE_TO_WORKPLACE = SERVICE_3
			+ "SubscribeToWorkplace";

	public final static String SUBSCRIBER_CHANGE_PIN = SERVICE_3
			+ "ChangeSubscriberPin";

	public final static String CHANGE_PERSONAL_INFO_REQUEST = SERVICE_2
			+ "ChangePersonalInformation";

	public final static String SUBMIT_ISSUE_REQUEST = SERVICE_3
			+ "SubmitIssue";

	public final static String SUCCESS_RESULT = "Success";

	public final static String KEY_RESULT = "Result";
	public final static String KEY_ERRORS = "Errors";
	public final static String KEY_STATUS = "Status";
	public final static String KEY_INFORMATION = "Information";

	/**
	 * Wraps one OkHttpClient. The outer methods create an instance for each request, so no client
	 * state is shared between calls.
	 */
	static class OkHttpHelper {

		OkHttpClient client = new OkHttpClient();

		/**
		 * Returns the response body as text, including for non-2xx statuses; network errors
		 * propagate as IOException.
		 */
		String httpGet(String url) throws IOException {
			Request request = new Request.Builder().url(url).build();
			Response response = client.newCall(request).execute();
			return response.body().string();

		}

		/**
		 * Adds each pair as a form field, in list order. Any exception, including a failed
		 * connection or a null params list, is caught and replaced by a fixed message string.
		 * Callers get that text instead of an error and must compare against it to detect failure.
		 */
		String httpPost(String url, List<NameValuePair> params) {
			try {

				FormEncodingBuilder builder = new FormEncodingBuilder();
				for (int i = 0; i < params.size(); i++) {
					builder.add(params.get(i).getName(), params.get(i)
							.getValue());
				}

				RequestBody formBody = builder.build();
				Request request = new Request.Builder().url(url).post(formBody)
						.build();

				Response response = client.newCall(request).execute();
				return response.body().string();

			} catch (Exception e) {
				return "Server request failed. Please try again.";
			}
		}

		/**
		 * Handles failure the same way as httpPost, but sends the caller's body unchanged.
		 */
		String httpMultipartPost(String url, RequestBody requestBody) {
			try {

				Request request = new Request.Builder().url(url)
						.post(requestBody).build();

				Response response = client.newCall(request).execute();
				return response.body().string();

			} catch (Exception e) {
				return "Server request failed. Please try again.";
			}
		}

	}

	private final static String FORM_DATA_KEY_FORMAT = "form-data; name=\"%s\"";
	private final static String FORM_DATA_HEADER_KEY = "Content-Disposition";

	/**
	 * Adds one text field as a part whose Content-Disposition header reads form-data; name="key";
	 * because the media type is null, the part carries no Content-Type header.
	 */
	private static void addFormPart(MultipartBuilder builder, String key,
			String value) {
		builder.addPart(
				Headers.of(FORM_DATA_HEADER_KEY,
						String.format(FORM_DATA_KEY_FORMAT, key)),
				RequestBody.create(null, value));

	}

	public final static String PARAM_SUBSCRIBER_ID = "subscriberId";
	public final static String PARAM_SESSION_TOKEN = "sessionToken";

	public final static String PARAM_WORKPLACE_ID = "workplaceID";
	public final static String PARAM_EMAIL = "email";
	public final static String PARAM_NAME = "name";
	public final static String PARAM_CONTACT = "contact";

	/**
	 * The parts appear in the order workplaceID, email, name, contact, each as a separate form
	 * field.
	 */
	public static RequestBody getSubscribeToWorkplaceParameters(
			String workplaceID, String email, String name, String contact) {
		MultipartBuilder builder = new MultipartBuilder().type(MultipartBuilder.FORM);

		addFormPart(builder, PARAM_WORKPLACE_ID, workplaceID);
		addFormPart(builder, PARAM_EMAIL, email);
		addFormPart(builder, PARAM_NAME, name);
		addFormPart(builder, PARAM_CONTACT, contact);
		return builder.build();

	}

	/**
	 * Sends a prebuilt multipart body such as those from the get...Parameters builders, with the
	 * same fixed failure message.
	 */
	public static String sendRequestUsingPost(String url, RequestBody requestBody) {
		OkHttpHelper okhttphelper = new OkHttpHelper();
		return okhttphelper.httpMultipartPost(url, requestBody);
	}

	public final static String PARAM_PIN = "pin";
	public final static String PARAM_CURRENT_PIN = "currentPin";
	public final static String PARAM_NEW_PIN = "newPin";

	public static RequestBody getSubscriberChangePinPostParameters(
			String current_pin, String new_pin, String subscriber_id,
			String sessionToken) {
		MultipartBuilder builder = new MultipartBuilder().type(MultipartBuilder.FORM);
		addFormPart(builder, PARAM_CURRENT_PIN, current_pin);
		addFormPart(builder, PARAM_NEW_PIN, new_pin);
		addFormPart(builder, PARAM_SUBSCRIBER_ID, subscriber_id);
		addFormPart(builder, PARAM_SESSION_TOKEN, sessionToken);
		return builder.build();
	}

	/**
	 * Builds the query string by hand. A null params list sends the bare URI, an empty list leaves
	 * a trailing "?", and names and values are URL-encoded, so [("q", "a b")] yields uri?q=a+b.
	 */
	public static String sendRequestUsingGet(String uri,
			ArrayList<NameValuePair> params) throws IOException {

		StringBuilder sb = new StringBuilder(uri);

		if (params != null) {
			sb.append("?");
			for (int i = 0; i < params.size(); i++) {
				if (i > 0)
					sb.append("&");
				sb.append(URLEncoder.encode(params.get(i).getName(), "UTF-8"))
						.append("=")
						.append(URLEncoder.encode(params.get(i).getValue(),
								"UTF-8"));
			}
		}

		String requestUri = sb.toString();

		OkHttpHelper okhttphelper = new OkHttpHelper();
		return okhttphelper.httpGet(requestUri);
	}

	/**
	 * Sends a form-encoded POST; on failure it returns the fixed message rather than throwing.
	 */
	public static String sendRequestUsingPost(String uri,
			List<NameValuePair> params) {

		OkHttpHelper okhttphelper = new OkHttpHelper();
		return okhttphelper.httpPost(uri, params);
	}
}
