package hu.pridatra.webdp.api.configuration.transfer;

import hu.pridatra.webdp.api.univ.UnivParameter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Outcome of a configuration import: the version named in the archive's version info file (null
 * if it has none) and the messages the entity loaders collected along the way.
 */
public class ConfigImportResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private String version;

	private List<UnivParameter> messages = new ArrayList<UnivParameter>();

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public List<UnivParameter> getMessages() {
		return messages;
	}

	public void setMessages(List<UnivParameter> messages) {
		this.messages = messages;
	}
}
