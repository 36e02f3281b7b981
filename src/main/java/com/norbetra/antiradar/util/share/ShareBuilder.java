/*
 * Base for share configurations. Subclasses set subject and text and name a MIME type. build
 * copies the non-empty ones into one ACTION_SEND intent, then lets configure adjust it for a
 * destination.
 */
package com.norbetra.antiradar.util.share;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.Nullable;

/**
 * Базовый класс для всех конфигураторов интента для Share
 */
public abstract class ShareBuilder
{
    private final Activity activity;

    protected Intent intent;
    protected String text;
    protected String subject;

    public ShareBuilder(Activity activity)
    {
        this.activity = activity;
        // One intent per builder. build fills and returns this same object on every call unless
        // setIntent replaces it.
        this.intent = new Intent(Intent.ACTION_SEND);
    }

    public Activity getActivity()
    {
        return activity;
    }

    protected Intent getIntent()
    {
        return intent;
    }

    public @Nullable
    abstract String getType();

    public Intent build(ShareDest dest)
    {
        Intent intent = getIntent();

        // A null or empty value is skipped, so any extra already on the intent stays.
        if (!TextUtils.isEmpty(text))
            intent.putExtra(Intent.EXTRA_TEXT, text);

        if (!TextUtils.isEmpty(subject))
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);

        String type = getType();
        if (!TextUtils.isEmpty(type))
            intent.setType(type);

        // Runs last, so overrides can change any extra or type set above. dest may be null, as
        // every caller in ShareHelper passes.
        configure(intent, dest);

        return intent;
    }

    protected void configure(Intent intent, ShareDest dest)
    {
    }

    /**
     * Replaces the intent that later build calls fill.
     */
    public ShareBuilder setIntent(Intent intent)
    {
        this.intent = intent;
        return this;
    }

    public ShareBuilder setSubject(String subject)
    {
        this.subject = subject;
        return this;
    }

    public ShareBuilder setText(String text)
    {
        this.text = text;
        return this;
    }

}
