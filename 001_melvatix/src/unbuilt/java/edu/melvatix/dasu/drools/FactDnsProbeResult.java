/*
 * Holds one DNS probe result as a rule-engine fact with probe type DNS. It stores the server
 * queried, the name looked up, the options, the request and response times, the dnsjava answer
 * Message and a task id. Failure and timeout flags are set after construction. The constructor
 * also derives simpleResponse, the first answer record's data as text.
 */
package edu.melvatix.dasu.drools;

import edu.melvatix.dasu.measurement.ProbeType;

import org.xbill.DNS.Message;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;

public class FactDnsProbeResult extends FactProbeResult{
	String server=null;
	String toLookup=null;
	String options=null;
	/**
	 * Times and taskId default to -1 until a value is given.
	 */
	Long requestTime=Long.valueOf(-1);
	String type=null;
	Message response=null;
	Long responseTime=Long.valueOf(-1);
	int taskId=-1;
	String simpleResponse=null;
	boolean failed=false;
	boolean timeout=false;

	public FactDnsProbeResult(String server, String toLookup, String op, Long requestTime, 
			Message response, Long responseTime, String type, int taskId){
		super(ProbeType.DNS);
		this.server=server;
		this.toLookup=toLookup;
		this.options=op;
		this.requestTime=requestTime;
		this.response=response;
		this.responseTime=responseTime;
		this.type=type;
		this.taskId=taskId;
		// Computed once here. A later setResponse does not refresh simpleResponse, and a null
		// response yields an empty string.
		simpleResponse=getSimpleResponse();
	}

	public Message getResponse(){
		return null;
	}
	/**
	 * Returns the rdata text of the first ANSWER record; a null response gives an empty string,
	 * and so does an empty answer array, because the exception from rec[0] is caught.
	 */
	public String getSimpleResponse(){
		Record rec[]=response==null?null:response.getSectionArray(Section.ANSWER);
		if(rec!=null){
			try{
				return rec[0].rdataToString();
			}
			catch(Exception e){
				return "";
			}
		}
		return "";
	}

	/**
	 * Passes a dnsjava Section constant, such as Section.ANSWER, to the stored Message.
	 */
	public Record[] readSection(int section){
		return response.getSectionArray(section);
	}
	public String getOptions() {
		return options;
	}
	/**
	 * Returns the stored Message itself.
	 */
	public Message readMessage() {
		return response;
	}
	public void setResponse(Message response) {
		this.response = response;
	}
	public void setOptions(String options) {
		this.options = options;
	}
	public Long getRequestTime() {
		return requestTime;
	}
	public void setRequestTime(Long requestTime) {
		this.requestTime = requestTime;
	}
	public Long getResponseTime() {
		return responseTime;
	}

	public void setResponseTime(Long responseTime) {
		this.responseTime = responseTime;
	}
	public String getServer() {
		return server;
	}
	public void setServer(String server) {
		this.server = server;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getToLookup() {
		return toLookup;
	}
	public void setToLookup(String toLookup) {
		this.toLookup = toLookup;
	}
	public int getTaskId() {
		return taskId;
	}
	public void setTaskId(int taskId) {
		this.taskId = taskId;
	}
	/**
	 * Overwrites the value the constructor derived from the response.
	 */
	public void setSimpleResponse(String simpleResponse) {
		this.simpleResponse = simpleResponse;
	}
	public boolean isFailed() {
		return failed;
	}
	public void setFailed(boolean failed) {
		this.failed = failed;
	}
	public boolean isTimeout() {
		return timeout;
	}
	public void setTimeout(boolean timeout) {
		this.timeout = timeout;
	}

	
}
