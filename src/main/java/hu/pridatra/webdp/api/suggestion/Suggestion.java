package hu.pridatra.webdp.api.suggestion;

import java.io.Serializable;

/**
 * Serializable, so suggestions can be returned from the remote services.
 */
public interface Suggestion extends Serializable {

    String getId();

    String getCategory();

    String getCategoryDisplayName();

    String getTitle();

    String getDetail();
}
