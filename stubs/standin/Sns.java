/*
 * Answers SNS query forms from in-memory maps that tests read and edit. Unlike SNS, it never
 * checks that the PlatformApplicationArn exists. It also matches a token against endpoints of
 * every application, rather than only those of the application named.
 */
package standin;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Replacement for Amazon SNS, which can't be reached from here: the query actions that
 * AmazonHandler calls (CreatePlatformEndpoint, GetEndpointAttributes, SetEndpointAttributes,
 * Subscribe), kept in memory and answered in SNS's XML. Signatures are not checked.
 */
public class Sns {
	static final String NS = "http://sns.amazonaws.com/doc/2010-03-31/";

	// endpoint ARN -> its attributes (Token, Enabled)
	public final Map<String, Map<String, String>> endpoints = new LinkedHashMap<String, Map<String, String>>();
	// subscription ARN -> endpoint ARN
	public final Map<String, String> subscriptions = new LinkedHashMap<String, String>();

	/** Returns the HTTP status and the XML body. */
	synchronized String[] handle(Map<String, String> form) {
		String action = String.valueOf(form.get("Action"));
		String arn = form.get("EndpointArn");
		if (action.equals("CreatePlatformEndpoint")) {
			String application = form.get("PlatformApplicationArn");
			String token = form.get("Token");
			if (application == null || token == null || token.isEmpty())
				return error("400", "InvalidParameter", "Invalid parameter: Token");
			Map<String, String> wanted = new LinkedHashMap<String, String>();
			wanted.put("Enabled", "true");
			wanted.putAll(attributes(form));
			wanted.put("Token", token);
			for (Map.Entry<String, Map<String, String>> held : endpoints.entrySet())
				if (token.equals(held.getValue().get("Token"))) {
					if (!held.getValue().equals(wanted))
						return error("400", "InvalidParameter", "Invalid parameter: Token Reason: Endpoint " + held.getKey()
								+ " already exists with the same token, but different attributes.");
					return ok(action, "<EndpointArn>" + held.getKey() + "</EndpointArn>");
				}
			arn = application.replaceFirst(":app/", ":endpoint/") + "/" + UUID.randomUUID();
			endpoints.put(arn, wanted);
			return ok(action, "<EndpointArn>" + arn + "</EndpointArn>");
		}
		if (action.equals("GetEndpointAttributes") || action.equals("SetEndpointAttributes")) {
			Map<String, String> held = endpoints.get(arn);
			if (held == null)
				return error("404", "NotFound", "Endpoint does not exist");
			held.putAll(attributes(form));
			StringBuilder entries = new StringBuilder();
			for (Map.Entry<String, String> a : held.entrySet())
				entries.append("<entry><key>").append(a.getKey()).append("</key><value>").append(a.getValue()).append("</value></entry>");
			return ok(action, action.startsWith("Get") ? "<Attributes>" + entries + "</Attributes>" : "");
		}
		if (action.equals("Subscribe")) {
			String endpoint = form.get("Endpoint");
			String topic = form.get("TopicArn");
			if (topic == null || !"application".equals(form.get("Protocol")) || !endpoints.containsKey(endpoint))
				return error("400", "InvalidParameter", "Invalid parameter: Endpoint");
			String subscription = topic + ":" + UUID.nameUUIDFromBytes((topic + " " + endpoint).getBytes());
			subscriptions.put(subscription, endpoint);
			return ok(action, "<SubscriptionArn>" + subscription + "</SubscriptionArn>");
		}
		return error("400", "InvalidAction", "The action " + action + " is not valid for this endpoint.");
	}

	// The request's Attributes.entry.N.key / .value pairs.
	static Map<String, String> attributes(Map<String, String> form) {
		Map<String, String> attributes = new LinkedHashMap<String, String>();
		for (int n = 1; form.containsKey("Attributes.entry." + n + ".key"); n++)
			attributes.put(form.get("Attributes.entry." + n + ".key"), form.get("Attributes.entry." + n + ".value"));
		return attributes;
	}

	static String[] ok(String action, String result) {
		return new String[] { "200", "<" + action + "Response xmlns=\"" + NS + "\"><" + action + "Result>" + result + "</" + action + "Result>"
				+ "<ResponseMetadata><RequestId>" + UUID.randomUUID() + "</RequestId></ResponseMetadata></" + action + "Response>" };
	}

	static String[] error(String status, String code, String message) {
		return new String[] { status, "<ErrorResponse xmlns=\"" + NS + "\"><Error><Type>Sender</Type><Code>" + code + "</Code><Message>" + message
				+ "</Message></Error><RequestId>" + UUID.randomUUID() + "</RequestId></ErrorResponse>" };
	}
}
