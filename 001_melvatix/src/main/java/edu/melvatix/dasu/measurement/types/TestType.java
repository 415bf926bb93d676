/*
 * Lists the test modules as EventType constants, each with a per-minute cap, a per-hour cap and a
 * bandwidth cost. The four AZUREUS upload and download tests pass true for pausing other modules
 * and false for isolation. The rest keep both flags false. getEventType returns the constant's
 * name.
 */
package edu.melvatix.dasu.measurement.types;

public enum TestType implements EventType {

    AZUREUS_UPNP(10, 100, 1),
    AZUREUS_UL(1, 1, 10,true, false),
    AZUREUS_DL(1, 1, 10, true, false),
    AZUREUS_UL_ENCRYPTION(1, 1, 10, true, false),
    AZUREUS_DL_ENCRYPTION(1, 1, 10, true, false),
    FORCE_SEEDING_THROUGH_PORT(1, 1, 10);
    private int maxTestsPerHour, maxTestsPerMin;
    private String type;
    private int consumedBW;
	private boolean executeInIsolation = false;
	private boolean pauseOtherModules = false;

    TestType(int probesPerMinute, int probesPerHour, int consumedBW) {
        this.maxTestsPerMin = probesPerMinute;
        this.maxTestsPerHour = probesPerHour;
        this.consumedBW = consumedBW;
        this.type = name();
    }
    
    /**
     * The argument order is pause, then isolation, although the assignments below run in the other
     * order. For example, AZUREUS_UL(1, 1, 10, true, false) sets pauseOtherModules true.
     */
    TestType(int probesPerMinute, int probesPerHour, int consumedBW, boolean pauseOtherModules, boolean executeInIsolation){
        this(probesPerMinute,probesPerHour, consumedBW);
        this.executeInIsolation = executeInIsolation;
        this.pauseOtherModules = pauseOtherModules;
    }

    @Override
    public int getMaxPerHour() {
        return maxTestsPerHour;
    }

    @Override
    public int getMaxPerMin() {
        return maxTestsPerMin;
    }

    @Override
    public String getEventType() {
        return type;
    }

    @Override
    public int getConsumedBW() {
        return consumedBW;
    }

	public boolean isExecuteInIsolation() {
		return executeInIsolation;
	}

	public boolean isPauseOtherModules() {
		return pauseOtherModules;
	}
}
