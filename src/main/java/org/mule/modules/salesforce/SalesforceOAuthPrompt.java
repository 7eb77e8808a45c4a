package org.mule.modules.salesforce;

/**
 * Some authentication functions use prompt=login which defaults to login. Here is a listing of values supported for {@code prompt}.
 * 
 * <ul>
 * <li><b>none</b> - Do not prompt the user at all. If the user is not already logged in or has not already approved the app, the server returns an error to the redirect_uri.
 * <li><b>login</b> - Prompt the user to log in, even if they are already logged in or have an active session. The user is still prompted to approve the application even if it is already approved.
 * <li><b>select_account</b> - Require the user to select an account.
 * <li><b>consent</b> - Prompt the user to approve the application even if they already approved it in the past. If the user must also log in, then the login prompt will take precedence.
 * </ul>
 * 
 */
public enum SalesforceOAuthPrompt {
	/**
	 * Of the prompt values listed above, only login and consent have a constant. There is none for
	 * none or select_account.
	 */
	LOGIN,
	CONSENT
}
