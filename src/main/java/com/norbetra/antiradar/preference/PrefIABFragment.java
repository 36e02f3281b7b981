/*
 * Shows purchase status with buy and restore buttons and a progress bar, switching between
 * progress, not-purchased and purchased displays. Each display change is a Runnable passed to
 * MainThreadHandler.runOnUiThread; it null-checks views and swallows any exception. onCreate
 * chooses the start state from AppPreferences.isSupportedOnDevice. When that is true, it sets
 * deferredUpdate so onViewCreated switches to the purchased display once the views exist;
 * otherwise it requests the progress display. Either button sets the purchased flag, which lives
 * only in this field.
 */
package com.norbetra.antiradar.preference;

import unnamed.MainThreadHandler;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norbetra.antiradar.R;
import com.norbetra.antiradar.common.BackPressListener;
import com.norbetra.antiradar.util.AppPreferences;
import com.norbetra.antiradar.util.UIHelper;

public class PrefIABFragment extends PrefPaddedFragment implements BackPressListener {

    private TextView statusText;
    private TextView priceText;
    private TextView detailText;
    private ProgressBar progressBar;
    private Button buyButton;
    private Button restoreButton;
    /**
     * Set to true by the buy and restore handlers and never reset in this class.
     */
    private boolean purchased;
    /**
     * Carries the decision made in onCreate to onViewCreated, because the views do not exist yet
     * in onCreate.
     */
    private boolean deferredUpdate;

    protected int getLayoutRes()
    {
        return R.layout.preference_iab_fragment;
    }

    private void onPurchaseStarted(){
    }

    private void onPurchaseFinished(){
    }

    /**
     * The view fields are only assigned in onViewCreated; if this runnable runs before that, every
     * check fails and nothing changes.
     */
    private void showProgress(){
        MainThreadHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (restoreButton != null){
                        UIHelper.hide(restoreButton);
                    }
                    if (buyButton !=null) {
                        UIHelper.hide(buyButton);
                    }

                    if (progressBar != null){
                        UIHelper.show2(progressBar);
                    }
                } catch (Exception ignored)
                {

                }
            }
        });
    }

    /**
     * The reverse of showProgress: shows both buttons and hides the progress bar.
     */
    private void hideProgress(){
        MainThreadHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {

                    if (restoreButton != null){
                        UIHelper.show2(restoreButton);
                    }

                    if (buyButton !=null) {
                        UIHelper.show2(buyButton);
                    }

                    if (progressBar != null){
                        UIHelper.hide(progressBar);
                    }
                } catch (Exception ignored)
                {

                }
            }
        });

    }

    private void showNotPurchasedState(){
        MainThreadHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // statusText has no null check here; a null field throws inside the try and is
                    // dropped by the catch.
                    statusText.setText(getResources().getText(R.string.pref_iap_not_purchase_status_text));
                } catch (Exception ignored)
                {

                }
            }
        });
    }

    private void showInitialProgress(){
        showProgress();
    }

    /**
     * Hides status, detail and both buttons and shows the purchased text in priceText; the
     * progress bar is left as it is.
     */
    private void showPurchasedState(){
        MainThreadHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {

                    if (statusText != null) {
                        UIHelper.hide(statusText);
                    }

                    if (detailText != null) {
                        UIHelper.hide(detailText);
                    }

                    if (buyButton != null) {
                        UIHelper.hide(buyButton);
                    }

                    if (restoreButton != null) {
                        UIHelper.hide(restoreButton);
                    }

                    if (priceText != null) {
                        priceText.setText(getResources().getText(R.string.pref_iap_purchased_status_text));
                    }

                } catch (Exception ignored)
                {

                }
            }
        });
    }

    /**
     * Within this class the only call passes true, from onViewCreated.
     */
    public void updatePurchaseState(boolean purchaseState) {
        if (purchaseState){
            showPurchasedState();
        } else {
            showNotPurchasedState();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Supported devices defer the purchased display until views exist; other devices request
        // progress now, with the null-view case described at showProgress.
        if (AppPreferences.isSupportedOnDevice()){
            deferredUpdate = true;
        }
        else {
            showInitialProgress();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        statusText = view.findViewById(R.id.status_text);
        priceText = view.findViewById(R.id.price);
        detailText = view.findViewById(R.id.status_detail_text);
        progressBar = view.findViewById(R.id.progress);
        // The bar is hidden only on supported devices; otherwise it keeps the visibility set in
        // the layout.
        if (AppPreferences.isSupportedOnDevice()) {
            UIHelper.hide(progressBar);
        }

        buyButton = view.findViewById(R.id.purchase_buy_button);
        // The purchased check means repeated taps run onPurchaseFinished only once, while
        // hideProgress runs on every tap; any Throwable is swallowed.
        buyButton.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                try {
                    onPurchaseStarted();
                    if (!purchased) {
                        purchased = true;
                        onPurchaseFinished();
                    }
                    hideProgress();
                }
                catch (Throwable ignored){
                }
            }
        });

        restoreButton = view.findViewById(R.id.restore_button);
        // Restore only sets the flag through markPurchased and does not change the display.
        restoreButton.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                markPurchased();
            }
        });

        // Runs after every view field is assigned, so showPurchasedState finds them.
        if (deferredUpdate) {
            updatePurchaseState(true);
        }
    }

    /**
     * Sets the flag and runs onPurchaseFinished without checking the previous value, unlike the
     * buy handler.
     */
    public void markPurchased(){
        purchased = true;
        onPurchaseFinished();
    }

    @Override
    public boolean onBackPressed() {
        return true;
    }
}
