/*
 * Answers CMS calls from a cms.properties file, under keys such as article.<id>.title,
 * class.<id>.hasIngress, setting.<name> and page.<n>.path, reading pages from 1 up to the first
 * missing number; saveArticle skips null fields and rewrites the whole file. The archive calls map
 * paths onto the folder files/ and, unlike the property methods, are not synchronized.
 */
package cms;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import no.cylatra.domain.Article;
import no.cylatra.domain.ArticleClass;
import no.cylatra.domain.InstanceSetting;
import no.cylatra.domain.Page;
import no.cylatra.domain.TornadoFile;
import no.cylatra.domain.TornadoFolderEntry;
import no.cylatra.remoting.services.CmsService;

/**
 * Part of the CMS server stand-in: the CMS's service over a data folder. Articles, article
 * classes, pages and instance settings are read from its cms.properties, and saveArticle writes
 * the file back; the file archive is its folder files/.
 */
public class FileCmsService implements CmsService {

	private File dataFile;
	private File files;
	private Properties data = new Properties();

	public FileCmsService(File folder) throws IOException {
		dataFile = new File(folder, "cms.properties");
		files = new File(folder, "files");
		try (Reader in = new InputStreamReader(new FileInputStream(dataFile), "UTF-8")) {
			data.load(in);
		}
	}

	public synchronized Article getArticle(Integer id) {
		String key = "article." + id + ".";
		if (data.getProperty(key + "title") == null) {
			throw new IllegalArgumentException("Artikkel " + id + " finnes ikke");
		}
		Article article = new Article();
		article.setId(id);
		article.setTitle(data.getProperty(key + "title"));
		article.setContent(data.getProperty(key + "content"));
		article.setIngress(data.getProperty(key + "ingress"));
		article.setArticleClass(articleClassById(Integer.valueOf(data.getProperty(key + "class"))));
		return article;
	}

	public synchronized ArticleClass articleClassById(Integer id) {
		return new ArticleClass(id, Boolean.valueOf(data.getProperty("class." + id + ".hasIngress")));
	}

	public synchronized InstanceSetting getInstanceSetting(String name) {
		String value = data.getProperty("setting." + name);
		return value != null ? new InstanceSetting(value) : null;
	}

	public synchronized void saveArticle(Article article) {
		String key = "article." + article.getId() + ".";
		put(key + "title", article.getTitle());
		put(key + "content", article.getContent());
		put(key + "ingress", article.getIngress());
		try (Writer out = new OutputStreamWriter(new FileOutputStream(dataFile), "UTF-8")) {
			data.store(out, null);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private void put(String key, String value) {
		if (value != null) {
			data.setProperty(key, value);
		}
	}

	public TornadoFolderEntry folderByPath(String path) {
		File folder = new File(files, path);
		return folder.isDirectory() ? entry(folder, path) : null;
	}

	public List<TornadoFolderEntry> filesAndFolders(String path) {
		List<TornadoFolderEntry> entries = new ArrayList<TornadoFolderEntry>();
		File[] children = new File(files, path).listFiles();
		if (children != null) {
			Arrays.sort(children);
			for (File child : children) {
				entries.add(entry(child, (path.endsWith("/") ? path : path + "/") + child.getName()));
			}
		}
		return entries;
	}

	private TornadoFolderEntry entry(File file, String path) {
		try {
			BasicFileAttributes attributes = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
			Date modified = new Date(attributes.lastModifiedTime().toMillis());
			Date created = new Date(attributes.creationTime().toMillis());
			if (file.isDirectory()) {
				return new TornadoFolderEntry(file.getName(), path, Boolean.TRUE, 0L, modified, created);
			}
			return new TornadoFile(file.getName(), path, file.length(), modified, created);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public synchronized List<Page> getPages() {
		List<Page> pages = new ArrayList<Page>();
		for (int i = 1; data.getProperty("page." + i + ".path") != null; i++) {
			pages.add(new Page(data.getProperty("page." + i + ".path"), data.getProperty("page." + i + ".title")));
		}
		return pages;
	}
}
