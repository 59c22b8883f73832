/*
 * Records one substitution. The outgoing and incoming lineup entries are referred to by id,
 * together with the minute and an overtime flag. The fields are stored independently, and nothing
 * here checks that they agree.
 */
package de.melbetia.app.model;

public class DSPSubstitution {
    private Long id;
    private Long fkLineup_out;
    private Long fkLineup_in;
    private Integer minute;
    private Boolean overtime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getFkLineup_out() {
        return fkLineup_out;
    }

    public void setFkLineup_out(Long fkLineup_out) {
        this.fkLineup_out = fkLineup_out;
    }

    public Long getFkLineup_in() {
        return fkLineup_in;
    }

    public void setFkLineup_in(Long fkLineup_in) {
        this.fkLineup_in = fkLineup_in;
    }

    public Integer getMinute() {
        return minute;
    }

    public void setMinute(Integer minute) {
        this.minute = minute;
    }

    public Boolean getOvertime() {
        return overtime;
    }

    public void setOvertime(Boolean overtime) {
        this.overtime = overtime;
    }
}
