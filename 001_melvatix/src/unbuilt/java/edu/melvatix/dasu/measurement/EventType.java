package edu.melvatix.dasu.measurement;

/**
 * We maintain one table keyed by generalized ID. 
 * Each entry in the table corresponds to one measurement. 
 * When there are updates of the table, we also have an event list that will trigger appropriate events for the Coordinator to process.  
 * The events list is a list of tuple where each tuple consists of a measurement ID (key to the result) and the event type (in enum).
 * @see AMCoordinatorV2
 */

public enum EventType{
	
	/**
	 * Each value tags an id in AMCoordinatorV2.events; that id keys the result table of the module
	 * that posted it.
	 */
	HTRM_RESULT, HPM_RESULT, HHM_RESULT, HNDT_RESULT, RE_REQUEST, AME_REQUEST, UPNP_RESULT, SPEEDTEST_RESULT, 
	FORCED_SEEDING_THROUGH_PORT_RESULT, HALT, SCRAPE_RESULT, DNS_RESULT
}
