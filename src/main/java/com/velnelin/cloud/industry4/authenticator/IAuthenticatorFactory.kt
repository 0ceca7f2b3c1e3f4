/*
 * Builds IAuthenticator instances while keeping the internal TexaIoTHubAuthenticator type hidden;
 * each create call returns a new instance, with its arguments passed through unchecked.
 */
package com.velnelin.cloud.industry4.authenticator

import android.content.Context
import com.velnelin.cloud.industry4.authenticator.internal.TexaIoTHubAuthenticator

object IAuthenticatorFactory {

    fun create(context: Context, clientID: String, clientSecret: String, authURL: String, censusURL: String): IAuthenticator {
        return TexaIoTHubAuthenticator(context, clientID, clientSecret, authURL, censusURL)
    }

}
