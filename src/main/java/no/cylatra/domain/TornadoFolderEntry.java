package no.cylatra.domain;

import java.io.Serializable;
import java.util.Date;

/**
 * A folder or file of the CMS's file archive. Paths start at the archive root "/", without the
 * "/files" prefix of the WebDAV URL.
 */
public class TornadoFolderEntry implements Serializable {

	private String name;
	private String path;
	private Boolean directory;
	private Long size;
	private Date lastModified;
	private Date created;

	public TornadoFolderEntry(String name, String path, Boolean directory, Long size, Date lastModified, Date created) {
		this.name = name;
		this.path = path;
		this.directory = directory;
		this.size = size;
		this.lastModified = lastModified;
		this.created = created;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public Boolean isDirectory() {
		return directory;
	}

	public Long getSize() {
		return size;
	}

	public Date getLastModified() {
		return lastModified;
	}

	public Date getCreated() {
		return created;
	}
}
