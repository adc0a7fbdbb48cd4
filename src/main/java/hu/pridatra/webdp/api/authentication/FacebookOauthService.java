/*
 * Builds a scribejava OAuth 2.0 service for Facebook, taking the client id and secret from
 * application properties and asking for the email and public_profile scopes.
 */
package hu.pridatra.webdp.api.authentication;

import com.github.scribejava.apis.FacebookApi;
import com.github.scribejava.core.builder.ServiceBuilder;
import com.github.scribejava.core.oauth.OAuth20Service;

import hu.pridatra.webdp.util.ApplicationProperties;
import hu.pridatra.webdp.util.Assert;

public class FacebookOauthService {

	public static OAuth20Service createService(String secretState, String callBackUrl) {

		// The client id and the secret are each checked with Assert.notNull before the builder is
		// created.
		String clientId = ApplicationProperties.getProperty(FacebookConstants.CLIENT_ID);
		Assert.notNull(clientId, FacebookConstants.CLIENT_ID + " must be not null");

		String clientSecret = ApplicationProperties.getProperty(FacebookConstants.CLIENT_SECRET);
		Assert.notNull(clientSecret, FacebookConstants.CLIENT_SECRET + " must be not null");

		ServiceBuilder serviceBuilder = new ServiceBuilder(clientId).apiSecret(clientSecret).scope("email,public_profile");

		// Callback and state are optional; when either argument is null, the builder is left
		// without that setting.
		if (callBackUrl != null) {
			serviceBuilder.callback(callBackUrl);
		}
		if (secretState != null) {
			serviceBuilder.state(secretState);
		}

		// Each call builds a new service, and nothing is cached between calls.
		OAuth20Service service = serviceBuilder.build(FacebookApi.instance());

		return service;
	}

}
