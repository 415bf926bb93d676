package edu.melvatix.dasu.measurement.types;

public enum ProbeType implements EventType{

    /**
     * Arguments are (per minute, per hour, bandwidth). For example, PING allows 5 runs a minute
     * and 150 an hour, at a cost of 2.
     */
    PING(5, 150, 2),
    TRACEROUTE(5, 250, 2),
    HTTP(4, 20, 4),
    /**
     * NDT pauses other modules and runs in isolation. NDT2 runs in isolation without pausing
     * others.
     */
    NDT(1, 1, 10,true, true),
    NDT2(1, 1, 10,false, true),
    SCRAPE(10, 100, 1),
    DNS(20, 1000, 1),
    BROWSER(1, 50, 5),
    YOUTUBE(1,1, 10);
    
    // maxProbesPerMin/Hour : maximum probe runs of this kind per either 
    // min/hour (depending on probe frequency type)
    private int maxProbesPerHour, maxProbesPerMin;

    private String type;
    
    private int consumedBW;
	
	// indicates module is prolonged (takes a long time to finish its run)
	private boolean executeInIsolation = false;
	
	private boolean pauseOtherModule = false;

    
    ProbeType(int probesPerMinute, int probesPerHour, int consumedBW){
        this.maxProbesPerMin = probesPerMinute;
        this.maxProbesPerHour = probesPerHour;
        this.consumedBW = consumedBW;
        this.type = name();

    }
    
    /**
     * For a type that probe.modules.properties adds: per hour, then per minute, at the lowest
     * bandwidth cost.
     */
    ProbeType(int probesPerHour, int probesPerMinute){
        this(probesPerMinute, probesPerHour, 1);
    }

    /**
     * pauseOtherModule comes before executeInIsolation in the argument list.
     */
    ProbeType(int probesPerMinute, int probesPerHour, int consumedBW, boolean pauseOtherModule, boolean executeInIsolation){
        this(probesPerMinute,probesPerHour, consumedBW);
        this.pauseOtherModule = pauseOtherModule;
        this.executeInIsolation = executeInIsolation;
    }


    @Override
    public int getMaxPerHour() {
        return maxProbesPerHour;
    }

    @Override
    public int getMaxPerMin() {
        return maxProbesPerMin;
    }
    
    @Override
    public int getConsumedBW(){
        return consumedBW;
    }
    
    @Override
    public String getEventType(){
        return type;
    }

	public boolean isExecuteInIsolation() {
		return executeInIsolation;
	}

	public boolean isPauseOtherModules() {
		return pauseOtherModule;
	}
}
