/*
 * Contract for a serializable result that carries a success flag plus an error code and an error
 * message, each readable and writable.
 */
package hu.pridatra.webdp.model.webservice;

import java.io.Serializable;

public interface ErrorMessageHolder extends Serializable {

    boolean isSuccess();

    void setSuccess(boolean success);

    String getErrorCode();

    void setErrorCode(String errorCode);

    String getErrorMessage();

    void setErrorMessage(String errorMessage);

}
