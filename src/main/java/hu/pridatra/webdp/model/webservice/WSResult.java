package hu.pridatra.webdp.model.webservice;

/**
 * The outcome of a web service call for the calling code: the response converted to T, plus the
 * success flag and the error code and message.
 */
public class WSResult<T> implements ErrorMessageHolder {

    private T response;

    private boolean success;

    private String errorCode;

    private String errorMessage;

    public WSResult() {
    }

    public WSResult(T response, boolean success, String errorCode, String errorMessage) {
        this.response = response;
        this.success = success;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public T getResponse() {
        return response;
    }

    public void setResponse(T response) {
        this.response = response;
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
}
