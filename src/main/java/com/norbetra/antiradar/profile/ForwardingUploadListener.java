/*
 * Upload listener that passes each success and failure straight to a wrapped listener and keeps
 * its FirebaseInstance alongside, like the anonymous wrapper in updateStatus.
 */
package com.norbetra.antiradar.profile;

class ForwardingUploadListener implements FirebaseInstance.OnUploadListener
{
    final FirebaseInstance owner;
    final FirebaseInstance.OnUploadListener listener;

    ForwardingUploadListener(FirebaseInstance obj, FirebaseInstance.OnUploadListener listener)
    {
        this.owner = obj;
        this.listener = listener;
    }

    public void onUploadSuccess()
    {
        listener.onUploadSuccess();
    }

    public void onUploadFails()
    {
        listener.onUploadFails();
    }
}
