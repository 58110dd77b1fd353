/*
 * Folder entry that is always a file, because it passes Boolean.FALSE as the directory flag.
 */
package no.cylatra.domain;

import java.util.Date;

public class TornadoFile extends TornadoFolderEntry {

	public TornadoFile(String name, String path, Long size, Date lastModified, Date created) {
		super(name, path, Boolean.FALSE, size, lastModified, created);
	}
}
