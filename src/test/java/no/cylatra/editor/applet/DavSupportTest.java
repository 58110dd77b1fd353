/*
 * Exercises the DavSupport file-archive helpers against the local server in one ordered scenario
 * in which each step relies on the one before. It first fills the editor's static user with host
 * and credentials, then creates a folder, uploads, lists, reads properties, copies, moves,
 * downloads and deletes. Changes are checked on disk in the server's data directory.
 */
package no.cylatra.editor.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.jackrabbit.webdav.MultiStatusResponse;
import org.apache.jackrabbit.webdav.property.DefaultDavProperty;
import org.junit.Test;

import no.cylatra.domain.User;

public class DavSupportTest extends AppletTestSupport {

	@Test
	public void callsTheFileArchiveOverWebDav() throws Exception {
		EditorApplet.user = new User();
		EditorApplet.user.setHost(host);
		EditorApplet.user.setUsername("redaktor");
		EditorApplet.user.setPassword("hemmelig");
		HttpClient client = DavSupport.getClient();

		DavSupport.createCollection("/dav/");
		assertTrue(DavSupport.folderExists("/dav"));
		assertFalse(DavSupport.folderExists("/finnes-ikke"));
		DavSupport.upload("/dav/bær.txt", "blåbær".getBytes("UTF-8"));

		// The listing holds the folder itself first, then its file. Hrefs carry the /files prefix,
		// with non-ASCII names percent-encoded as UTF-8, so æ becomes %C3%A6.
		MultiStatusResponse[] listed = DavSupport.list(client, "/dav");
		assertEquals(2, listed.length);
		assertEquals("/files/dav/", listed[0].getHref());
		assertEquals("/files/dav/b%C3%A6r.txt", listed[1].getHref());
		Map<String, Object> properties = new HashMap<String, Object>();
		for (Object property : DavSupport.propFind(client, DavSupport.getDavPath("/dav/bær.txt"))) {
			properties.put(((DefaultDavProperty)property).getName().getName(), ((DefaultDavProperty)property).getValue());
		}
		assertEquals("bær.txt", properties.get("displayname"));
		// 8 is the UTF-8 byte count of "blåbær": six letters, of which å and æ take two bytes
		// each, 4 + 2 + 2.
		assertEquals("8", properties.get("getcontentlength"));

		// copy takes a DAV path and a full destination URL, while move takes archive paths; both
		// answer 201 Created.
		assertEquals(201, DavSupport.copy(client, DavSupport.getDavPath("/dav/bær.txt"), "http://" + host + "/files/dav/kopi.txt").getStatusCode());
		assertEquals(201, DavSupport.move("/dav/kopi.txt", "/flyttet.txt").getStatusCode());
		ByteArrayOutputStream downloaded = new ByteArrayOutputStream();
		DavSupport.download("/flyttet.txt", downloaded);
		assertEquals("blåbær", downloaded.toString("UTF-8"));
		assertFalse(new File(data, "files/dav/kopi.txt").exists());
		// A space in the archive path must reach the disk as a plain space.
		DavSupport.upload("/dav/to ord.txt", new byte[1]);
		assertTrue(new File(data, "files/dav/to ord.txt").exists());

		DavSupport.delete("/dav");
		assertFalse(new File(data, "files/dav").exists());
		// Once the folder is deleted, get reports the server's 404 in the message of its
		// IOException.
		try {
			DavSupport.get("/dav/bær.txt");
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("404"));
		}
	}
}
