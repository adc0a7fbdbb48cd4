/*
 * Serializable holder, with final fields, for everything an export needs: the format, the
 * destination stream, the requesting user and the language code. The constructor requires format,
 * user and language to be non-null. It also requires at least one of a local OutputStream or a
 * RemoteOutputStream. Either stream may be null as long as the other is set, so code writing the
 * export has to check which one is present.
 */
package hu.pridatra.webdp.api.businessentityexport;

import com.healthmarketscience.rmiio.RemoteOutputStream;

import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.util.Assert;

import java.io.OutputStream;
import java.io.Serializable;

public final class BusinessEntityExportContext implements Serializable {
	
	private final BusinessEntityExportType exportType;
	private final OutputStream outputStream;
	private final RemoteOutputStream remoteOutputStream;
	private final User user;
	private final String languageCode;

	public BusinessEntityExportContext(BusinessEntityExportType exportType,
									   OutputStream outputStream,
									   RemoteOutputStream remoteOutputStream,
									   User user,
									   String languageCode) {
		Assert.notNull(exportType, "exportType must be not null!");
		Assert.notNull(user, "user must be not null!");
		Assert.notNull(languageCode, "languageCode must be not null!");
		this.exportType = exportType;
		this.outputStream = outputStream;
		this.remoteOutputStream = remoteOutputStream;
		this.user = user;
		this.languageCode = languageCode;
		Assert.isTrue(outputStream != null || remoteOutputStream != null, "outputStream must be not null!");
	}

	public BusinessEntityExportType getExportType() {
		return exportType;
	}

	public OutputStream getOutputStream() {
		return outputStream;
	}

	public User getUser() {
		return user;
	}

	public String getLanguageCode() {
		return languageCode;
	}

	public RemoteOutputStream getRemoteOutputStream() {
		return remoteOutputStream;
	}
}
