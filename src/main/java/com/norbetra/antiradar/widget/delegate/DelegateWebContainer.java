/*
 * Drives a WebView found in a given root view: it loads a URL, swaps the progress view for the web
 * view when a page finishes, and sends every link the user follows to doStartActivity, which
 * subclasses implement. Mailto links become a send intent and all other links a view intent. It
 * also takes back presses, stepping back through web history while there is any.
 */
package com.norbetra.antiradar.widget.delegate;

import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norbetra.antiradar.R;
import com.norbetra.antiradar.common.BackPressListener;
import com.norbetra.antiradar.util.UIHelper;

public abstract class DelegateWebContainer implements BackPressListener
{
    private final WebView webView;
    private final View progress;

    /**
     * The root view has to contain views with ids web and progress; loading starts right away,
     * inside the constructor.
     */
    public DelegateWebContainer(View rootView, String webUrl)
    {
        webView = (WebView)rootView.findViewById(R.id.web);
        progress = rootView.findViewById(R.id.progress);

        setupWebView(webUrl);
    }

    private void setupWebView(String webUrl)
    {
        webView.setWebViewClient(
            new WebViewClient()
            {
                @Override
                public void onPageFinished(WebView view, String url)
                {
                    // Runs for every finished page, including the reload after a mailto link.
                    UIHelper.show(webView);
                    UIHelper.hide(progress);
                }

                @Override
                public boolean shouldOverrideUrlLoading(
                    WebView view,
                    String url
                )
                {
                    if (MailTo.isMailTo(url))
                    {
                        MailTo mailTo = MailTo.parse(url);

                        // Example: a mailto link with a subject and no cc gives a send intent with
                        // EXTRA_SUBJECT set and EXTRA_CC null.
                        Intent i = new Intent(Intent.ACTION_SEND)
                            .putExtra(Intent.EXTRA_EMAIL, new String[]{ mailTo.getTo() })
                            .putExtra(Intent.EXTRA_TEXT, mailTo.getBody())
                            .putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject())
                            .putExtra(Intent.EXTRA_CC, mailTo.getCc() == null ? null : new String[]{ mailTo.getCc() })
                            .setType("message/rfc822");

                        doStartActivity(i);
                        // Returning true keeps the WebView from loading the link itself, and the
                        // reload refreshes the current page.
                        view.reload();
                        return true;
                    }

                    // Every other link, pages on the same site included, goes to doStartActivity
                    // instead of loading in this WebView.
                    doStartActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)));
                    return true;
                }
            }
        );
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.loadUrl(webUrl);
    }

    protected abstract void doStartActivity(Intent intent);

    public WebView getWebView()
    {
        return webView;
    }

    @Override
    public boolean onBackPressed()
    {
        // False tells the caller there is no history left so it can handle back itself; true means
        // the press was used here.
        if (!webView.canGoBack())
        {
            return false;
        }

        webView.goBack();
        return true;
    }
}
