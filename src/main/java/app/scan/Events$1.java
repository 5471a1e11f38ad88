package app.scan;

final class Events$1 implements TaskCompleteListener<String> {
    @Override
    public final void onComplete(Task<String> fetch) {
        if (!fetch.isSuccessful()) {
            Logger.log("E", "UpdateManager", "Fetching FCM token failed");
        } else {
            final String token = fetch.getResult();
            PushUtils.getInstance();
            PushUtils.pushLoggingOnChange(false, token);
        }
    }
}
