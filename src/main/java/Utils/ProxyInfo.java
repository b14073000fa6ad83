package Utils;

import com.applitools.eyes.ProxySettings;

/**
 * Holds a proxy URL and optional credentials, and converts them to Eyes ProxySettings.
 */
public class ProxyInfo {
	private String proxyUrl;
	private String userName;
	private String password;
	
	public ProxyInfo(String proxyUrl) {
		this.proxyUrl = proxyUrl;
	}
	
	public void setCredentials(String userName, String password) {
		this.userName = userName;
		this.password = password;
	}
	
	public String getUserName() {
		return this.userName;
	}

	public String getPassword() {
		return this.password;	
	}
	
	public boolean containsCredentials() {
		// Credentials count as present only when both the user name and the password are non-null.
		if (this.userName == null || this.password == null) {
			return false;
		}
		return true;
	}
	
	public String getUrl() {
		return this.proxyUrl;
	}
	
	public ProxySettings getProxySettings() {
		if (this.containsCredentials()) {
			// With credentials, this uses the three-argument ProxySettings constructor; otherwise
			// it passes only the URL.
			return new ProxySettings(this.proxyUrl, this.userName, this.password);
		}
		return new ProxySettings(this.proxyUrl);
	}

	@Override
	public String toString() {
		// The result is "<url>", or "<url ; user ; password>" when credentials are present.
		String s = "<";
		
		s += proxyUrl;
		if (this.containsCredentials()) {
			s += " ; " + userName + " ; " + password;
		}
		
		s +=  ">";
		
		return s;
	}
}
