/*
 * Handles sign-in results for AuthProfile: success starts syncRoute, and rejected credentials are
 * cleared and reported as no route. Any other failure offers a cached route ahead of whatever the
 * previous reply holds.
 */
package com.norbetra.antiradar.profile;

class AuthSignListener implements FirebaseInstance.OnSignListener
{
    final AuthProfile owner;

    AuthSignListener(AuthProfile owner)
    {
        this.owner = owner;
    }

    public void onSignSuccess()
    {
        owner.syncRoute();
    }

    public void onSignCredentialsFails()
    {
        AuthProfile.clearCredentials();
        owner.notifyRouteStatus(null);
    }

    public void onSignFails()
    {
        CameraRecord network = owner.fetchLatestRoute();
        int cachedRouteId = owner.findSavedRouteId();

        CameraRecord route = network;

        if (cachedRouteId != -1)
            route = owner.newRoute(cachedRouteId);

        owner.notifyRouteStatus(route);
    }
}
