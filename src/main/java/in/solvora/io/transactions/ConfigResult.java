/*
 * Holds REST endpoint details, a company name, a secret key and a Mongo database name. Instances
 * are built from values, copied, or parsed from JSON with Gson, and toString writes them back as
 * JSON. getRestHttpUrl turns the REST details into an OkHttp URL.
 */
package in.solvora.io.transactions;

import com.google.gson.Gson;

import in.solvora.io.models.RestInfo;

import okhttp3.HttpUrl;

public class ConfigResult {
	private RestInfo	restInfo;
	private String		companyName;
	private String		secretKey;
	private String		mongoDbName;
	
	public ConfigResult(RestInfo restInfo, String companyName, String secretKey, String mongoDbName) {
		this.restInfo = restInfo;
		this.companyName = companyName;
		this.secretKey = secretKey;
		this.mongoDbName = mongoDbName;
	}
	
	public ConfigResult(String json) {
		// Gson parses into a temporary instance, whose four fields the copy constructor then
		// copies into this one.
		this(new Gson().fromJson(json, ConfigResult.class));
	}
	
	public ConfigResult(ConfigResult bean) {
		this(bean.restInfo, bean.companyName, bean.secretKey, bean.mongoDbName);
	}
	
	@Override
	public String toString() {
		return new Gson().toJson(this);
	}
	
	public HttpUrl getRestHttpUrl() {
		HttpUrl ret = HttpUrl.parse(restInfo.scheme + "://" + restInfo.host);
		// A port of 0, a negative port or one above 65535 leaves the scheme's default port in the
		// URL.
		if (restInfo.port <= 0 || restInfo.port > 65535) return ret;
		return ret.newBuilder()
				.port(restInfo.port)
				.build();
	}
	
	public String getMongoDbName() {
		return mongoDbName;
	}
	
	public String getCompanyName() {
		return companyName;
	}
	
	public String getSecretKey() {
		return secretKey;
	}
}
