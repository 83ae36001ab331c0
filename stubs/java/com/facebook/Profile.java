// Stand-in for the Facebook SDK's com.facebook.Profile (the SDK is served only as AARs): the
// logged-in user's public profile, which the stand-in Graph "me" request answers from.
package com.facebook;

import android.net.Uri;

public final class Profile {
    private static Profile currentProfile;

    private final String id;
    private final String name;

    public Profile(String id, String firstName, String middleName, String lastName, String name, Uri linkUri) {
        this.id = id;
        this.name = name;
    }

    public static Profile getCurrentProfile() {
        return currentProfile;
    }

    public static void setCurrentProfile(Profile profile) {
        currentProfile = profile;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
