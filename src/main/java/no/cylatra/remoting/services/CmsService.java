package no.cylatra.remoting.services;

import java.util.List;

import no.cylatra.domain.Article;
import no.cylatra.domain.ArticleClass;
import no.cylatra.domain.InstanceSetting;
import no.cylatra.domain.Page;
import no.cylatra.domain.TornadoFolderEntry;

/**
 * The CMS's remote service. Paths are in the file archive, from "/" and without "/files".
 */
public interface CmsService {

	public Article getArticle(Integer id);

	public ArticleClass articleClassById(Integer id);

	public InstanceSetting getInstanceSetting(String name);

	public void saveArticle(Article article);

	/**
	 * The folder's entry, or null when there is no folder at the path.
	 */
	public TornadoFolderEntry folderByPath(String path);

	/**
	 * The folder's entries in a list that supports remove().
	 */
	public List<TornadoFolderEntry> filesAndFolders(String path);

	public List<Page> getPages();
}
