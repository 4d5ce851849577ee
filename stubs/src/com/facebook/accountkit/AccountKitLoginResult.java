// Stand-in for Facebook Account Kit's AccountKitLoginResult: what the login screen answers (an access token, a code, or cancelled; it never fails).
package com.facebook.accountkit;

import android.os.Parcel;
import android.os.Parcelable;

public class AccountKitLoginResult implements Parcelable {

    public static final Creator<AccountKitLoginResult> CREATOR = new Creator<AccountKitLoginResult>() {
        @Override
        public AccountKitLoginResult createFromParcel(Parcel in) {
            String accountId = in.readString();
            return new AccountKitLoginResult(accountId == null ? null : new AccessToken(accountId), in.readString(),
                    in.readInt() == 1);
        }

        @Override
        public AccountKitLoginResult[] newArray(int size) {
            return new AccountKitLoginResult[size];
        }
    };

    private final AccessToken accessToken;
    private final String authorizationCode;
    private final boolean cancelled;

    public AccountKitLoginResult(AccessToken accessToken, String authorizationCode, boolean cancelled) {
        this.accessToken = accessToken;
        this.authorizationCode = authorizationCode;
        this.cancelled = cancelled;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public boolean wasCancelled() {
        return cancelled;
    }

    /**
     * The error is always null here, while Account Kit reports a failed login through getError.
     */
    public AccountKitError getError() {
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(accessToken == null ? null : accessToken.getAccountId());
        out.writeString(authorizationCode);
        out.writeInt(cancelled ? 1 : 0);
    }
}
