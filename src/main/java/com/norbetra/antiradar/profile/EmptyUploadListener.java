/*
 * Upload listener whose success and failure callbacks both do nothing; it holds a reference to its
 * AuthProfile.
 */
package com.norbetra.antiradar.profile;

class EmptyUploadListener implements FirebaseInstance.OnUploadListener
{
    final AuthProfile owner;

    EmptyUploadListener(AuthProfile obj)
    {
        this.owner = obj;
    }

    public void onUploadSuccess()
    {}

    public void onUploadFails()
    {}
}
