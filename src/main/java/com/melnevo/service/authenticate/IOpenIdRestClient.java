/*
 * Declares the Retrofit HTTP calls made to an OpenID Connect provider, plus the Jackson-mapped
 * types their JSON responses are read into. The discovery call uses a path relative to the
 * client's base URL. The token and userinfo calls instead take their endpoint address on each call
 * through @Url. Token calls send form-encoded OAuth2 fields, and any failure surfaces as
 * ServiceCallException.
 */
package com.melnevo.service.authenticate;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.IRetrofitApi;

import java.util.List;

import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface IOpenIdRestClient extends IRetrofitApi {

	@GET(".well-known/openid-configuration")
	OpenIdEndpointInfo getConfiguration() throws ServiceCallException;

	@POST
	@FormUrlEncoded
	TokenResponse validateAndObtainTokens(@Url String url, @Field("grant_type") String grantType,
										  @Field("redirect_uri") String redirectUri, @Field("client_id") String clientId,
										  @Field("client_secret") String clientSecret, @Field("code") String code)
			throws ServiceCallException;


	/**
	 * Same code exchange as the call above, but with no client_secret field, for clients that
	 * authenticate with the method "none".
	 */
	@POST
	@FormUrlEncoded
	TokenResponse validateAndObtainTokensPublicClient(@Url String url, @Field("grant_type") String grantType,
													  @Field("redirect_uri") String redirectUri, @Field("client_id") String clientId,
													  @Field("code") String code)
			throws ServiceCallException;

	/**
	 * Sends no redirect_uri or code, so a successful reply shows that the client_id and
	 * client_secret pair was accepted.
	 */
	@POST
	@FormUrlEncoded
	TokenResponse requestClientCredentialsToken(@Url String url, @Field("grant_type") String grantType,
												@Field("client_id") String clientId, @Field("client_secret") String clientSecret)
			throws ServiceCallException;

	@GET
	UserInfo getUserInfo(@Url String userinfoEndpoint) throws ServiceCallException;

	class OpenIdEndpointInfo {
		/**
		 * Each endpoint field reads either the camelCase name or the snake_case alias used in
		 * discovery JSON, and is written back under the camelCase name.
		 */
		@JsonProperty("authorizationEndpoint")
		@JsonAlias("authorization_endpoint")
		final @Nullable String authorizationEndpoint;

		@JsonProperty("tokenEndpoint")
		@JsonAlias("token_endpoint")
		final @Nullable String tokenEndpoint;

		@JsonProperty("endSessionEndpoint")
		@JsonAlias("end_session_endpoint")
		private final @Nullable String endSessionEndpoint;

		@JsonProperty("userInfoEndpoint")
		@JsonAlias("userinfo_endpoint")
		private final @Nullable String userInfoEndpoint;

		/**
		 * Needs no alias because the key is spelled the same in both conventions.
		 */
		@JsonProperty("issuer")
		final @Nullable String issuer;

		@JsonProperty("tokenEndpointAuthMethodsSupported")
		@JsonAlias("token_endpoint_auth_methods_supported")
		final @Nullable List<String> tokenEndpointAuthMethodsSupported;

		/**
		 * All arguments are nullable, so any key absent from the response becomes null rather than
		 * failing deserialization.
		 */
		@JsonCreator
		@VisibleForTesting
		OpenIdEndpointInfo(@JsonProperty("issuer") @Nullable String issuer,
						   @JsonProperty("authorizationEndpoint") @JsonAlias("authorization_endpoint") @Nullable String authorizationEndpoint,
						   @JsonProperty("tokenEndpoint") @JsonAlias("token_endpoint") @Nullable String tokenEndpoint,
						   @JsonProperty("endSessionEndpoint") @JsonAlias("end_session_endpoint") @Nullable String endSessionEndpoint,
						   @JsonProperty("userInfoEndpoint") @JsonAlias("userinfo_endpoint") @Nullable String userInfoEndpoint,
						   @JsonProperty("tokenEndpointAuthMethodsSupported") @JsonAlias("token_endpoint_auth_methods_supported") @Nullable List<String> tokenEndpointAuthMethodsSupported) {
			this.issuer = issuer;
			this.authorizationEndpoint = authorizationEndpoint;
			this.tokenEndpoint = tokenEndpoint;
			this.endSessionEndpoint = endSessionEndpoint;
			this.userInfoEndpoint = userInfoEndpoint;
			this.tokenEndpointAuthMethodsSupported = tokenEndpointAuthMethodsSupported;
		}

		/**
		 * Returns {@code true} if the provider's discovery document advertises {@code "none"} in
		 * {@code token_endpoint_auth_methods_supported}, i.e. the provider can authenticate public
		 * clients (clients without a client secret) at its token endpoint.
		 */
		boolean supportsPublicClients() {
			// An absent list counts as no support; for example ["client_secret_basic","none"]
			// gives true and ["client_secret_post"] gives false.
			return tokenEndpointAuthMethodsSupported != null && tokenEndpointAuthMethodsSupported.contains("none");
		}
	}

	/**
	 * Fields missing from the response stay null.
	 */
	class TokenResponse {

		@JsonProperty("access_token")
		String accessToken;

		@JsonProperty("id_token")
		String idToken;
	}

	class UserInfo {

		@JsonProperty("email")
		String email;

		@JsonProperty("given_name")
		String givenName;

		@JsonProperty("family_name")
		String familyName;
	}
}
