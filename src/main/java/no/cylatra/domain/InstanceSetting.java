/*
 * Immutable, serializable wrapper around one setting value, which the CMS service looks up by
 * name.
 */
package no.cylatra.domain;

import java.io.Serializable;

public class InstanceSetting implements Serializable {

	private String val;

	public InstanceSetting(String val) {
		this.val = val;
	}

	public String getVal() {
		return val;
	}
}
