/*
 * Immutable, serializable path and title of a CMS page, returned in the list from the CMS
 * service's getPages.
 */
package no.cylatra.domain;

import java.io.Serializable;

public class Page implements Serializable {

	private String path;
	private String title;

	public Page(String path, String title) {
		this.path = path;
		this.title = title;
	}

	public String getPath() {
		return path;
	}

	public String getTitle() {
		return title;
	}
}
