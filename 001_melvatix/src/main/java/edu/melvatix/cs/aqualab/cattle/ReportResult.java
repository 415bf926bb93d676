package edu.melvatix.cs.aqualab.cattle;

import org.json.simple.JSONObject;

/**
 * Encapsulates the result of a report being sent. 
 *
 */
public class ReportResult {
    
    /**
     * Sentinel meaning no status line was read. Real HTTP codes are positive.
     */
    public static int HTTP_STATUS_NEVER_SENT = -1;
    
    /**
     * Success value.  Equivalent to an HTTP status of 200, as well as no JSON error
     * available in <code>response</code>.
     */
    public boolean success;
    
    /**
     * The response from the server.  Will be <code>null</code> unless a 200 reply was received.
     */
    public JSONObject response;
    
    /**
     * The HTTP status code resulting from the request.  Might be <code>ReportResult.HTTP_STATUS_NEVER_SENT</code>
     * if this result is a failure before a reply status was read, <em>e.g.</em>, if the client's 
     * network connection is down.  Otherwise, contains the HTTP response code from the server.
     */
    public int HTTPStatus;
    
    /**
     * Exception info for when sending failed at the network level
     */
    public Exception exception;
    
    /**
     * Starts as an unsent failure. sendInternal overwrites fields as each stage succeeds.
     */
    public ReportResult() {
        success = false;
        HTTPStatus = HTTP_STATUS_NEVER_SENT;
        response = null;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("success: ");
        sb.append(success);
        // When an exception is set, the status and response are not printed.
        if (exception != null) {
            sb.append(", exception: ");
            sb.append(exception.toString());
        } else {
            sb.append(", HTTP_CODE: ");
            sb.append(HTTPStatus);
            if (HTTPStatus == 200) {
                sb.append(", response: ");
                if (response == null) {
                    sb.append("null");
                } else {
                    sb.append(response.toString());
                }
            }      
        }
        return sb.toString();
    }
    
}
