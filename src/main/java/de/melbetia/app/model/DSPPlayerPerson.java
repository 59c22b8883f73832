/*
 * Pairs an id with the DSPPerson it refers to, as a plain holder with no logic.
 */
package de.melbetia.app.model;

public class DSPPlayerPerson {

	private Long id;
    private DSPPerson person;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
    
    public DSPPerson getPerson() {
        return person;
    }

    public void setPerson(DSPPerson person) {
        this.person = person;
    }
}
