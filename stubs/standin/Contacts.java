package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replacement for the contact service's /cdata.php, which can't be reached from here. It serves one
 * account (appId, appKey, given by the host), takes reqType=add with the contact XML in "data", and
 * keeps the contact's E-Mail.
 */
public class Contacts {
	static final Pattern EMAIL = Pattern.compile("<field name=\"E-Mail\">([^<]+)</field>");

	public String appId;
	public String appKey;
	public final List<String> emails = new ArrayList<String>();

	synchronized String handle(Map<String, String> form) {
		Matcher email = EMAIL.matcher(form.containsKey("data") ? form.get("data") : "");
		if (appId == null || !appId.equals(form.get("appid")) || !appKey.equals(form.get("key")))
			return "<result><status>Failure</status><error>Invalid appid or key</error></result>";
		if (!"add".equals(form.get("reqType")) || !email.find())
			return "<result><status>Failure</status><error>No contact to add</error></result>";
		emails.add(email.group(1));
		return "<result><status>Success</status><contact id=\"" + emails.size() + "\"/></result>";
	}
}
