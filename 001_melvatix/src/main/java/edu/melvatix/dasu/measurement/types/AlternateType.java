/*
 * Defines three non-probe events, RE_REQUEST, AME_REQUEST and HALT, as EventType values whose
 * per-minute, per-hour and bandwidth figures are all -1. All three use the three-argument
 * constructor, so both scheduling flags keep their false defaults, and getEventType returns the
 * constant's own name.
 */
package edu.melvatix.dasu.measurement.types;

public enum AlternateType implements EventType{

    RE_REQUEST(-1,-1,-1),
    AME_REQUEST(-1,-1,-1),
    HALT(-1,-1,-1);
    
    private int numProbesPerHour, numProbesPerMin, consumedBW;

    private String type;
    
    private boolean executeInIsolation = false;
    
    private boolean pauseOtherModules = false;
    
    
    AlternateType(int probesPerMinute, int probesPerHour, int consumedBW){
        this.numProbesPerMin = probesPerMinute;
        this.numProbesPerHour = probesPerHour;
        this.consumedBW = consumedBW;
        this.type = name();
        
    }
    
  
    
    /**
     * Takes the pause flag before the isolation flag, the same order the other EventType enums
     * use. No constant here calls it.
     */
    AlternateType(int probesPerMinute, int probesPerHour, int consumedBW, boolean pauseOtherModules, boolean executeInIsolation){
        this(probesPerMinute,probesPerHour, consumedBW);
        this.executeInIsolation = executeInIsolation;
        this.pauseOtherModules = pauseOtherModules;
    }

    
    @Override
    public int getMaxPerHour() {
        return numProbesPerHour;
    }

    @Override
    public int getMaxPerMin() {
        return numProbesPerMin;
    }
    
   @Override
    public String getEventType(){
        return type;
    }
   
   @Override
   public int getConsumedBW(){
       return consumedBW;
   }

    @Override
    public boolean isExecuteInIsolation() {
        return executeInIsolation;
    }

    @Override
    public boolean isPauseOtherModules() {
        return pauseOtherModules;
    }
}
