package com.zalroria.boomerang.storage;

import android.text.TextUtils;

import com.zalroria.boomerang.App;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmailAddress {
    /**
     * Matches a whole header that ends in an angle-bracketed address: group 1 is the lazy name
     * part, which may be empty, and group 2 is the text inside the brackets.
     */
    private static final Pattern rHeader = Pattern.compile("^(.*?)<([^>]+)>$");

    public String name;

    /**
     * Only the two-argument constructor sets email; objects parsed from a header leave it null and
     * carry their address in address alone.
     */
    public String email;
    public String address;

    /**
     * Text returned by toString: the raw header for parsed objects, or the normalized header
     * computed once in the two-argument constructor, so later changes to the public name or
     * address fields do not show up here.
     */
    private final String originalHeader;

    /**
     * Loose, unanchored address matcher used by extractEmailAddress: a local part whose first
     * segment may also hold plus signs, optional dotted segments, an at sign, dotted domain labels
     * and a final label of two or more letters, so find locates the first match inside longer
     * text.
     */
    private static final Pattern emailPattern = Pattern.compile(
            "[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@"
                    + "[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})");

    public static String join(Collection<EmailAddress> addressList) {
        StringBuffer buffer = new StringBuffer();
        for (EmailAddress eAddr : addressList) {
            if (buffer.length() > 0) {
                buffer.append(",").append(eAddr.getNormalizedHeader());
            } else {
                buffer.append(eAddr.getNormalizedHeader());
            }
        }
        return buffer.toString();
    }

    /**
     * Reads a JSON array of objects that each carry address and name strings. Empty or null input
     * gives an empty list. If an element is malformed or lacks a key, the exception goes to the
     * tracker and the entries parsed before it are returned, so the result can be partial.
     */
    public static List<EmailAddress> parseJson(String jsonString) {
        List<EmailAddress> emails = new ArrayList<>();
        if (TextUtils.isEmpty(jsonString)) {
            return emails;
        }

        try {
            JSONArray jsonObject = new JSONArray(jsonString);
            for (int i = 0; i < jsonObject.length(); i++) {
                JSONObject emailObject = jsonObject.getJSONObject(i);
                String address = emailObject.getString("address");
                String name = emailObject.getString("name");
                emails.add(new EmailAddress(address, name));
            }
        } catch (JSONException e) {
            App.getTracker().sendException(e.getMessage(), e, false);
        }

        return emails;
    }

    /**
     * Same flow as parseJson, but reads the address from the email key and replaces a name whose
     * text equals null, ignoring case, with an empty name.
     */
    public static List<EmailAddress> parseOutlookJson(String jsonString) {
        List<EmailAddress> emails = new ArrayList<>();
        if (TextUtils.isEmpty(jsonString)) {
            return emails;
        }

        try {
            JSONArray jsonObject = new JSONArray(jsonString);
            for (int i = 0; i < jsonObject.length(); i++) {
                JSONObject emailObject = jsonObject.getJSONObject(i);
                String email = emailObject.getString("email");
                String name = emailObject.getString("name");
                if (name.equalsIgnoreCase("null")) {
                    name = "";
                }
                emails.add(new EmailAddress(email, name));
            }
        } catch (JSONException e) {
            App.getTracker().sendException(e.getMessage(), e, false);
        }

        return emails;
    }

    /**
     * Writes the shape parseJson reads, one object per entry. The name comes from getName, so an
     * entry without a name is written with its address in the name field, and reading it back
     * gives that address as its name. A JSONException stops the loop and whatever was added so far
     * is serialized.
     */
    public static String asJsonString(List<EmailAddress> addressList) {
        JSONArray jsonAddressList = new JSONArray();
        try {
            for (EmailAddress address : addressList) {
                JSONObject jsonAddress = new JSONObject();
                jsonAddress.put("address", address.getAddress());
                jsonAddress.put("name", address.getName());
                jsonAddressList.put(jsonAddress);
            }
        } catch (JSONException e) {
            App.getTracker().sendException(e.getMessage(), e, false);
        }
        return jsonAddressList.toString();
    }

    /**
     * Both address fields get the trimmed input, and a null or empty name becomes the empty
     * string; email must be non-null or trim throws.
     */
    public EmailAddress(String email, String name) {
        this.address = email.trim();
        this.email = email.trim();
        this.name = TextUtils.isEmpty(name) ? "" : name.trim();
        this.originalHeader = getNormalizedHeader();
    }

    public EmailAddress(String emailHeader) {
        this.originalHeader = emailHeader;

        Matcher m = rHeader.matcher(emailHeader.trim());
        // The name is optional,
        // thus RAW emailHeader could be <foo@bar.com>.
        if (!m.matches() || trimQuotesAndBrackets(m.group(1)).equals("")) {
            this.name = "";
            this.address = trimQuotesAndBrackets(emailHeader);
        } else {
            this.name = trimQuotesAndBrackets(m.group(1));
            this.address = trimQuotesAndBrackets(m.group(2));
        }
    }

    /**
     * Removes any run of double quotes, whitespace and opening brackets from the start, and any
     * run of double quotes, whitespace and closing brackets from the end; inner characters are
     * kept.
     */
    private String trimQuotesAndBrackets(String s) {
        return s.replaceAll("(^[\"\\s<]+)|([\"\\s>]+$)", "");
    }

    public String getAddress() {
        return address;
    }

    /**
     * Falls back to the address when the name is null or empty, so display code gets text whenever
     * an address is set.
     */
    public String getName() {
        if (TextUtils.isEmpty(name)) {
            return getAddress();
        } else {
            return name;
        }
    }

    public String getShortName() {
        return getName().split("(\\s|@)+")[0];
    }

    public String getNormalizedHeader() {
        if (name == null) {
            return "<" + address + ">";
        } else {
            return name + " <" + address + ">";
        }
    }

    public String getQuotedHeader() {
        if (name == null || name.trim().isEmpty()) {
            return "<" + address + ">";
        }
        String quotedName = "\"" + name.replace("\"", "") + "\"";
        return quotedName + " <" + address + ">";
    }

    @Override
    public String toString() {
        return originalHeader;
    }

    /**
     * Compares addresses exactly and case-sensitively, ignoring names and the original header,
     * which keeps it consistent with hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        if (o == this) {
            return true;
        }

        if (!(o instanceof EmailAddress)) {
            return false;
        }

        EmailAddress rhs = (EmailAddress) o;

        return this.address.equals(rhs.address);
    }

    @Override
    public int hashCode() {
        return this.address.hashCode();
    }

    public static String extractName(String fromHeader) {
        Pattern p = Pattern.compile("(?<=\")[^\"]+(?=\")");
        Matcher m = p.matcher(fromHeader);
        if (m.find()) {
            return m.group();
        }

        Pattern p2 = Pattern.compile("[^<]+(?=<)");
        Matcher m2 = p2.matcher(fromHeader);
        if (m2.find()) {
            return m2.group().trim();
        }

        return extractEmailAddress(fromHeader);
    }

    /**
     * Returns the first substring matching emailPattern, or null when the text holds none.
     */
    public static String extractEmailAddress(String str) {
        Matcher matcher = emailPattern.matcher(str);
        if (matcher.find()) {
            return matcher.group();
        } else {
            return null;
        }
    }
}
