/*
 * Serializable holder of an instance id, set once in the constructor, with no getter.
 */
package no.cylatra.domain;

import java.io.Serializable;

public class Instance implements Serializable {

	private Integer id;

	public Instance(Integer id) {
		this.id = id;
	}
}
