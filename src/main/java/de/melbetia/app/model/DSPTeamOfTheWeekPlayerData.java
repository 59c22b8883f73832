/*
 * Holds an id and the DSPPerson for one entry, with the same shape as DSPPlayerPerson and no
 * logic.
 */
package de.melbetia.app.model;

public class DSPTeamOfTheWeekPlayerData {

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
