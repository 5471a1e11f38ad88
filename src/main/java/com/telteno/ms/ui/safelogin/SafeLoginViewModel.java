package com.telteno.ms.ui.safelogin;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.telteno.ms.settings.ApplicationSettings;

import java.util.UUID;

import app.scan.ActivationState;

/**
 * View model for the safe login screen, which provides the URL to load in the {@code WebView}.
 */
public class SafeLoginViewModel extends AndroidViewModel {

    /**
     * Stores the launch Intent.
     */
    Intent launchIntent;

    /**
     * Stores the login state that was passed in the launch Intent.
     */
    SafeLoginCommon.SafeLoginState loginState;

    int requestCode;

    /**
     * Application context used when building the start URL.
     */
    private Context appContext;

    /**
     * Stores the UI state.
     */
    MutableLiveData<SafeLoginCommon.UiState> uiState;

    /**
     * Receives the app icon responses from the JavaScript interface.
     */
    private MutableLiveData<AppIconResponseData> appIconResponses;

    /**
     * The JavaScript API implementations for the WebView.
     */
    RACJavaScriptInterface javaScriptInterface;

    /**
     * Session ID passed when building the login URL.
     */
    String sessionId;

    /**
     * The same appIconResponses instance is handed to the JavaScript interface, so responses it
     * posts reach this view model.
     */
    public SafeLoginViewModel(Application application) {
        super(application);
        appContext = application.getApplicationContext();

        uiState = new MutableLiveData<>();
        appIconResponses = new MutableLiveData<>();
        javaScriptInterface = new RACJavaScriptInterface(appIconResponses);

        // A new session ID is generated for each instance of this view model
        sessionId = UUID.randomUUID().toString();
    }

    /**
     * Cleans up the JavaScript interface.
     */
    @Override
    public final void onCleared() {
        // Stop the background work of the interface and drop its references
        javaScriptInterface.executor.shutdownNow();
        // shutdownNow runs before the executor is dropped, so queued work is cancelled and running
        // tasks are interrupted. After this the interface must not be used again.
        javaScriptInterface.executor = null;
        javaScriptInterface.responseData = null;
    }

    /**
     * Handles a login redirect URL that carries the client credentials.
     */
    static void onLoginRedirect(String url) {
        // Uses the same rule as the settings parsing: both client parameters must be non-empty.
        if (SafeLoginUrlUtility.hasClientCredentials(url)) {
            ApplicationSettings.isBatchEditing();
            ActivationState.getInstance();
        }
    }

    /**
     * Gets the {@code url} to start the {@code WebView} with, based on the login state, or null.
     */
    final String getStartUrl() {
        String url = null;
        // loginState must be set before calling, because a switch on null throws. Any state not
        // listed leaves the result null.
        switch (loginState) {
            case STATE_LOGIN:
            case STATE_SWITCH_USER:
            case STATE_UPGRADE:
            case STATE_UPGRADE_TO_GET_CCR_CREDENTIALS:
                url = SafeLoginUrlUtility.buildLoginUrl(launchIntent, loginState, appContext, sessionId);
                break;
            case STATE_SHOW_HOMEPAGE:
                url = SafeLoginUrlUtility.getHomepageUrl();
                break;
        }

        return url;
    }
}
