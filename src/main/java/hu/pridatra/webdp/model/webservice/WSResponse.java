package hu.pridatra.webdp.model.webservice;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Answer to a web service request, as it travels between systems. The body is JSON text; the
 * error code and message are set when success is false.
 */
@XmlRootElement
public class WSResponse implements ErrorMessageHolder {

    private String messageId;

    private boolean success;

    private String errorCode;

    private String errorMessage;

    private String responseBody;

    /**
     * Milliseconds the remote call took, measured by the sender.
     */
    private long responseTime;

    public WSResponse() {
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    @Override
    public boolean isSuccess() {
        return success;
    }

    @Override
    public void setSuccess(boolean success) {
        this.success = success;
    }

    @Override
    public String getErrorCode() {
        return errorCode;
    }

    @Override
    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public void setResponseBody(String responseBody) {
        this.responseBody = responseBody;
    }

    public long getResponseTime() {
        return responseTime;
    }

    public void setResponseTime(long responseTime) {
        this.responseTime = responseTime;
    }
}
