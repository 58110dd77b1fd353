/*
 * Mutable, serializable login record: username, password, CMS host and instance. The tests give
 * host as "host:port" and set host, username and password on the editor's static user before they
 * call the file archive.
 */
package no.cylatra.domain;

import java.io.Serializable;

public class User implements Serializable {

	private String username;
	private String password;
	private String host;
	private Instance instance;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public Instance getInstance() {
		return instance;
	}

	public void setInstance(Instance instance) {
		this.instance = instance;
	}
}
