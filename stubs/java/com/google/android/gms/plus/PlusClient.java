/* Stand-in for Google Play services (Google+): PlusClient and its Builder. Nobody is signed in by the
   stand-in itself: the account is set by its caller with setAccount. connect() then reports
   onConnected; without an account it reports onConnectionFailed, whose resolution is Android's
   account chooser (cancelling it is the user's cancel; choosing comes back as RESULT_OK and the app
   connects again). Callbacks come from the main looper, as in Play services. */
package com.google.android.gms.plus;

import android.accounts.AccountManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.model.people.Person;

public class PlusClient implements GooglePlayServicesClient {

    private static Person accountPerson;
    private static String accountName;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks;
    private final GooglePlayServicesClient.OnConnectionFailedListener connectionFailedListener;
    private boolean connected;
    private Person currentPerson;
    private String currentAccountName;

    PlusClient(GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks,
               GooglePlayServicesClient.OnConnectionFailedListener connectionFailedListener) {
        this.connectionCallbacks = connectionCallbacks;
        this.connectionFailedListener = connectionFailedListener;
    }

    /** Stand-in hook: the Google account signed in on the device; null person signs nobody in. */
    public static void setAccount(Person person, String email) {
        accountPerson = person;
        accountName = email;
    }

    @Override
    public void connect() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (connected) {
                    return;
                }
                if (accountPerson != null) {
                    connected = true;
                    currentPerson = accountPerson;
                    currentAccountName = accountName;
                    connectionCallbacks.onConnected(null);
                } else {
                    connectionFailedListener.onConnectionFailed(new ConnectionResult(
                            AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, null, null, null, null)));
                }
            }
        });
    }

    @Override
    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public String getAccountName() {
        return connected ? currentAccountName : null;
    }

    public Person getCurrentPerson() {
        return connected ? currentPerson : null;
    }

    public static class Builder {

        private final GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks;
        private final GooglePlayServicesClient.OnConnectionFailedListener connectionFailedListener;

        public Builder(Context context, GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks,
                       GooglePlayServicesClient.OnConnectionFailedListener connectionFailedListener) {
            // The context is dropped here; the real builder keeps it to reach Google Play
            // services.
            this.connectionCallbacks = connectionCallbacks;
            this.connectionFailedListener = connectionFailedListener;
        }

        /** The scopes asked for; the stand-in's account grants them all. */
        public Builder setScopes(String... scopes) {
            return this;
        }

        public PlusClient build() {
            return new PlusClient(connectionCallbacks, connectionFailedListener);
        }
    }
}
