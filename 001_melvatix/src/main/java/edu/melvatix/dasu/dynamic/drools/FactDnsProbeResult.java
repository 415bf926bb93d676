/*
 * Fact recording one DNS probe: the server queried, the name looked up, options, query type, task
 * id, request and response times, failure and timeout flags, and a snapshot of the reply. The
 * constructor wraps the dnsjava Message in the inner MessageSerializable, which copies each
 * section's record and RRset arrays. It then derives simpleResponse from the first answer record,
 * so later readers use the snapshot rather than the Message.
 */
package edu.melvatix.dasu.dynamic.drools;

import edu.melvatix.dasu.drools.FactProbeResult;
import edu.melvatix.dasu.measurement.types.ProbeType;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.xbill.DNS.Message;
import org.xbill.DNS.RRset;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;

public class FactDnsProbeResult extends FactProbeResult {

	private static final long serialVersionUID = 1L;

	public String server = null;
	public String toLookup = null;
	public String options = null;
	public Long requestTime = -1L;
	public String type = null;
	private MessageSerializable response = null;
	public Long responseTime = -1L;
	public int taskId = -1;
	
	public String simpleResponse = null;
	public boolean failed = false;
	public boolean timeout = false;

	public FactDnsProbeResult(String server, String toLookup, String options,
			Long requestTime, Message response,
			Long responseTime, String type, int taskId) {
		super(ProbeType.valueOf("DNS"));
		this.server = server;
		this.toLookup = toLookup;
		this.options = options;
		this.requestTime = requestTime;
		// The snapshot must exist before getSimpleResponse runs below, because that method reads
		// response. A null Message fails inside the wrapper's constructor.
		this.response = new MessageSerializable(response);
		this.responseTime = responseTime;
		this.type = type;
		this.taskId = taskId;
		this.simpleResponse = getSimpleResponse();
	}

	public MessageSerializable getResponse() {
		return response;
	}
	
	/**
	 * Returns the rdata text of the first ANSWER record, for example an address for an A query. An
	 * empty answer section makes rec[0] throw, which is caught and becomes "", as does a null
	 * response.
	 */
	public String getSimpleResponse() {
		if (response != null) {
			try {
				Record[] rec = response.getSectionArray(Section.ANSWER);
				return rec[0].rdataToString();
			}
			catch (Exception e) {
				return "";
			}
		}
		return "";
	}
	
	/**
	 * Needs a response to be set. section is a dnsjava section number from 0 to
	 * Section.ADDITIONAL; anything else makes the list lookup throw.
	 */
	public Record[] readSection(int section) {
		return response.getSectionArray(section);
	}

	public String getOptions() {
		return options;
	}

	public MessageSerializable readMessage() {
		return response;
	}
	
	public void setResponse(MessageSerializable response) {
		this.response = response;
	}
	
	/**
	 * Replacing the response does not recompute simpleResponse, which keeps the constructor's
	 * value until setSimpleResponse is called.
	 */
	public void setResponse(Message response) {
		this.response = new MessageSerializable(response);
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

	/**
	 * @return the toLookup
	 */
	public String getToLookup() {
		return toLookup;
	}

	/**
	 * @param toLookup
	 *            the toLookup to set
	 */
	public void setToLookup(String toLookup) {
		this.toLookup = toLookup;
	}

	/**
	 * @return the taskId
	 */
	public int getTaskId() {
		return taskId;
	}

	/**
	 * @param taskId
	 *            the taskId to set
	 */
	public void setTaskId(int taskId) {
		this.taskId = taskId;
	}
	
	/**
	 * @param simpleResponse
	 *            the simpleResponse to set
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

	/**
	 * Per-section copies of a dnsjava Message, kept as arrays in lists indexed by section number
	 * so the reply can be read without the Message.
	 */
	public class MessageSerializable implements Cloneable, Serializable {

		private static final long serialVersionUID = 1L;

		private List<Record[]> sectionsRecord = new LinkedList<Record[]>();

		private List<RRset[]> sectionsRRSets = new LinkedList<RRset[]>();

		private Record[] emptyRecordArray = new Record[0];

		private RRset[] emptyRRsetArray = new RRset[0];

		public MessageSerializable(Message msg) {
			// Adding in increasing section order, from 0 up to Section.ADDITIONAL inclusive, keeps
			// each list index equal to its section number.
			for (int section = 0; section <= Section.ADDITIONAL; section++) {
				sectionsRecord.add(section, msg.getSectionArray(section));
				sectionsRRSets.add(section, msg.getSectionRRsets(section));
			}
		}

		/**
		 * @see Message#getSectionArray(int)
		 */
		public Record[] getSectionArray(int section) {
			// A null slot is answered with the shared empty array, so callers always get an array
			// and can test its length.
			if (sectionsRecord.get(section) == null)
				return emptyRecordArray;
			return sectionsRecord.get(section);
		}

		/**
		 * @see Message#getSectionRRsets(int)
		 */
		public RRset[] getSectionRRsets(int section) {
			// Same null-to-empty rule as getSectionArray, applied to the RRset list.
			if (sectionsRRSets.get(section) == null)
				return emptyRRsetArray;
			return sectionsRRSets.get(section);
		}

	}
}
