/*
 * Serializable article record with an id, title, body content, ingress and article class, held
 * through plain getters and setters. Being serializable lets it travel both ways in the
 * object-stream remote calls, as the result of getArticle and as the argument of saveArticle.
 */
package no.cylatra.domain;

import java.io.Serializable;

public class Article implements Serializable {

	private Integer id;
	private String title;
	private String content;
	private String ingress;
	/**
	 * Its getHasIngress flag tells whether articles of this class carry an ingress.
	 */
	private ArticleClass articleClass;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getIngress() {
		return ingress;
	}

	public void setIngress(String ingress) {
		this.ingress = ingress;
	}

	public ArticleClass getArticleClass() {
		return articleClass;
	}

	public void setArticleClass(ArticleClass articleClass) {
		this.articleClass = articleClass;
	}
}
