package app.scan;

final class Events$4 implements TaskCompleteListener<String> {
    private boolean forceRefresh;

    Events$4(boolean force) {
        forceRefresh = force;
    }

    @Override
    public final void onComplete(Task<String> fetch) {
        if (!fetch.isSuccessful()) {
            Logger.log("E", "UpdateManager", "Fetching FCM token failed");
        } else {
            final String token = fetch.getResult();
            PushUtils.getInstance();
            PushUtils.pushLoggingOnChange(forceRefresh, token);
        }
    }
}
