/*
 * Immutable, serializable pair of an article class id and a flag that tells whether articles of
 * that class have an ingress.
 */
package no.cylatra.domain;

import java.io.Serializable;

public class ArticleClass implements Serializable {

	private Integer id;
	/**
	 * Boxed, so it can be null as well as true or false.
	 */
	private Boolean hasIngress;

	public ArticleClass(Integer id, Boolean hasIngress) {
		this.id = id;
		this.hasIngress = hasIngress;
	}

	public Integer getId() {
		return id;
	}

	public Boolean getHasIngress() {
		return hasIngress;
	}
}
