/*
 * Serializable schedule entry pairing a command with a schedule type, sets of hours and days, a
 * last-run time and an active flag. Ordering and equality look only at command, days, hours and
 * schedule type, so id, lastExecuted and active never affect them.
 */
package edu.melvatix.dasu.timer;

import edu.melvatix.dasu.measurement.types.CronjobType;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class CronjobEntry implements Comparable<CronjobEntry>, Serializable {

	private static final long serialVersionUID = 1221642255540144145L;

	/** List of days and hours */
	private Set<Integer> days = new HashSet<Integer>();
	private Set<Integer> hours = new HashSet<Integer>();
	
	/** Command to execute next time the cron schedule cycle arrives */
	private String commandToExecute = new String();
	
	/** Last time this entry was executed */
	private Long lastExecuted = (long) -1;
	
	/** Active or inactive */
	private Boolean active = true;
	
	/** Unique entry id */
	private String id = new String();
	
	private CronjobType cronjobType = CronjobType.ONCE_PER_DAY;
	
	/**
	 * Keeps the field defaults: empty day and hour sets, empty command and id, lastExecuted -1,
	 * active true and once per day.
	 */
	public CronjobEntry() {
		
	}
	
	/**
	 * Constructor.
	 * 
	 * @param id: Unique entry id
	 * @param hours: List of hours
	 * @param days: List of days
	 * @param commandToExecute: Command to execute
	 * @param cronjobType: Schedule type
	 */
	public CronjobEntry(final String id, final Set<Integer> hours, final Set<Integer> days,
			final String commandToExecute, final CronjobType cronjobType) {
		this.id = id;
		// The given sets are stored by reference, so later changes the caller makes to them show
		// up in this entry.
		this.hours = hours;
		this.days = days;
		this.commandToExecute = commandToExecute;
		this.cronjobType = cronjobType;
	}
	
	/**
	 * Returns 0 when both sets hold the same elements and 1 otherwise, never a negative value, so
	 * days and hours only tell equal from unequal and give no real order.
	 */
	private int compareSets(final Set<Integer> s1, final Set<Integer> s2) {
		if (s1.containsAll(s2) && s2.containsAll(s1))
			return 0;
		else
			return 1;
	}
	
	@Override
	public String toString() {
		return id + ", " + days.toString() + ", " + hours.toString() + ", "
	+ lastExecuted + ", " + active + ", " + commandToExecute + ", " + cronjobType;
	}

	@Override
	public int compareTo(CronjobEntry anotherEntry) {
		// Commands compare with the argument against this, which reverses the order: an entry with
		// command "b" sorts before one with "a".
		int result = anotherEntry.commandToExecute.compareTo(commandToExecute);
		if (result == 0)
			result = compareSets(anotherEntry.days, days);
		if (result == 0)
			result = compareSets(anotherEntry.hours, hours);
		// Schedule types compare by enum declaration order, likewise reversed.
		if (result == 0)
			result = anotherEntry.cronjobType.compareTo(cronjobType);
		return result;
	}
	
	/**
	 * True when compareTo finds command, days, hours and schedule type all equal; the CronjobEntry
	 * parameter makes this an overload of equals, separate from equals(Object).
	 */
	public boolean equals(CronjobEntry anotherEntry) {
		if (compareTo(anotherEntry) == 0)
			return true;
		else
			return false;
	}
	
	////////////////////////
	// Getters and Setters
	////////////////////////

	public Set<Integer> getDays() {
		return days;
	}

	public Set<Integer> getHours() {
		return hours;
	}

	public String getCommandToExecute() {
		return commandToExecute;
	}

	public Long getLastExecuted() {
		return lastExecuted;
	}

	public Boolean isActive() {
		return active;
	}

	public String getId() {
		return this.id;
	}
	
	public CronjobType getCronjobType() {
		return cronjobType;
	}

	public void setDays(Set<Integer> days) {
		this.days = days;
	}

	public void setHours(Set<Integer> hours) {
		this.hours = hours;
	}

	public void setCommandToExecute(String commandToExecute) {
		this.commandToExecute = commandToExecute;
	}

	public void setLastExecuted(Long lastExecuted) {
		this.lastExecuted = lastExecuted;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public void setCronjobType(CronjobType cronjobType) {
		this.cronjobType = cronjobType;
	}

}
