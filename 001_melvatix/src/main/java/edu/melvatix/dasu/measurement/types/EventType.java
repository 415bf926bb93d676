/*
 * Contract shared by the event enums: hourly and per-minute caps, bandwidth cost, name and two
 * scheduling flags.
 */
package edu.melvatix.dasu.measurement.types;

public interface EventType {
    public int getMaxPerHour();
    
    public int getMaxPerMin();
    
    public int getConsumedBW();
    
    public String getEventType();

    public boolean isExecuteInIsolation();

    public boolean isPauseOtherModules();
}
