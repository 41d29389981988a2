/*
 * Builds and parses an authorization header value made of a scheme followed by comma-separated
 * name="value" pairs. Each pair is stored twice: in a map for lookup by name and in a string
 * buffer for output. addParam updates both, so toString lists the pairs in the order they were
 * added. parse removes the scheme prefix, splits the rest into pairs and passes each one through
 * addParam.
 */
package in.solvora.io.transactions.parsers;

import java.util.LinkedHashMap;
import java.util.Map;

public class AuthHeader {

    private final StringBuilder buffer = new StringBuilder();
    private final Map<String, String> params = new LinkedHashMap<String, String>();
    private final String scheme;

    public AuthHeader(String scheme) {
        this.scheme = scheme;
    }

    public void addParam(String name, String value) {
        if (name != null && value != null) {
            String normalizedName = name.trim();
            // Trims whitespace and then removes at most one leading and one trailing double quote,
            // so ` "abc" ` is stored as abc. toString puts the quotes back.
            String normalizedValue = value.trim().replaceAll("^\"|\"$", "");
            // If a name is added twice, the map keeps only the later value, but the buffer keeps
            // both pairs.
            params.put(normalizedName, normalizedValue);

            if (buffer.length() > 0)
                buffer.append(", ");

            buffer.append(normalizedName.trim()).append("=")
                    .append("\"").append(normalizedValue).append("\"");

        } else
            throw new IllegalArgumentException("Can't append with name=null or value=null");
    }

    public String getParam(String name) {
        return params.get(name);
    }

    @Override
    public String toString() {
        // With no parameters, the result is the scheme followed by a trailing space.
        return scheme
                + " "
                + this.buffer.toString();
    }

    /**
     * The match on type is a case-sensitive prefix check. For "Digest realm=x" with type "Digest",
     * the remainder " realm=x" still works because addParam trims the name.
     */
    public static AuthHeader parse(String value, String type) {

        if (value != null && value.startsWith(type)) {
            String unparsed = value.substring(type.length());
            AuthHeader headerValue = new AuthHeader(type);
            // Splits only at commas outside quotes, and skips a piece with no '=', such as the
            // empty remainder of a bare scheme.
            String[] tokens = unparsed.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
            for (String token : tokens) {
                if (token.indexOf("=") == -1)
                    continue;

                // The token is split at its first '=', so a value may itself contain '='.
                String nameToken = token.substring(0, token.indexOf("="));
                String valueToken = token.substring(
                        token.indexOf("=") + 1, token.length());

                headerValue.addParam(nameToken, valueToken);
            }
            return headerValue;
        } else
            throw new IllegalArgumentException("AuthHeader type not recognized");
    }
}
