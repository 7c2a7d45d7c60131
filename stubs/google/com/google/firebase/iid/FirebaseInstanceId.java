// Stand-in for Firebase's FirebaseInstanceId, which can't be reached from these machines: it issues
// one random token for the installation, kept for as long as the process runs.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private String token = UUID.randomUUID().toString().replace("-", "");

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /** The installation's token, or null while it has none. */
    public String getToken() {
        return token;
    }
}
