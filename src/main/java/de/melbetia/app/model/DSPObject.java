package de.melbetia.app.model;

/**
 * Base of the list objects. The number and the text form are one id: each setter keeps the other
 * form in step, and a text that is not a number leaves the number null.
 */
public class DSPObject {

	private Long id;
	private String idString;

	public DSPObject() {

	}

	public DSPObject(String id) {
		setIdString(id);
	}

	public DSPObject(Long id) {
		setId(id);
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
		this.idString = id == null ? null : id.toString();
	}

	public String getIdString() {
		return idString;
	}

	public void setIdString(String idString) {
		this.idString = idString;
		try {
			this.id = Long.parseLong(idString);
		} catch (NumberFormatException e) {
			this.id = null;
		}
	}
}
