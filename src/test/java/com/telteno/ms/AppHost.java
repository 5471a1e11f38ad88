/*
 * Plays the part of the system's activity manager for Robolectric tests. A stack of Entry records,
 * one per live activity with its controller, its starting intent and a resumed flag, mirrors the
 * app's back stack, and its last element is the current activity. settle advances the main looper
 * in 250 ms steps and calls followActivities each round: intents the app started become new
 * entries, finishing activities are torn down by finish, the new top is resumed and permission
 * requests already granted are answered. tap, screenTexts, dialog and screenshot act on the top
 * activity and any dialog showing over it, and trail records each start for failure messages.
 */
package com.telteno.ms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.telteno.ms.ui.SplashScreenActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part of running the app under Robolectric, as a launcher does on a device: starts
 * activities for the intents the app starts, runs the main looper, finishes activities that
 * finish and hands their results back, answers permission requests, taps a button by its text,
 * and shows what is on screen.
 */
final class AppHost {
    /** Virtual time allowed for one settle. */
    private static final Duration MAX_SETTLE = Duration.ofSeconds(60);

    /**
     * resumed is true while the controller has been resumed and not paused since, so pause is only
     * ever called on a resumed activity.
     */
    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        boolean resumed;

        Entry(ActivityController<? extends Activity> controller, Intent intent) {
            this.controller = controller;
            this.intent = intent;
        }
    }

    final Application app = RuntimeEnvironment.getApplication();
    /** Activity names in the order they were started. */
    final List<String> trail = new ArrayList<>();
    /**
     * Bottom of the stack first; getLast() is the activity the user would see.
     */
    private final LinkedList<Entry> stack = new LinkedList<>();

    /** Starts the activity for intent on top of the stack and lets the app run until it is quiet. */
    Activity launch(Intent intent) {
        startActivity(intent);
        settle();
        return current();
    }

    /** Starts the app as its launcher icon does. */
    Activity launchFromLauncher() {
        return launch(new Intent(app, SplashScreenActivity.class).setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** The activity on top, or null when the app has closed all of them. */
    Activity current() {
        return stack.isEmpty() ? null : stack.getLast().controller.get();
    }

    /**
     * Runs the main looper (moving its clock on) and the app's worker threads, following started
     * and finished activities, until nothing changes and nothing is due within five seconds.
     */
    void settle() {
        // Ends after 60 seconds of virtual time (240 rounds of 250 ms) or after three quiet rounds
        // in a row, whichever comes first.
        Duration ran = Duration.ZERO;
        int quiet = 0;
        while (ran.compareTo(MAX_SETTLE) < 0 && quiet < 3) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            ran = ran.plusMillis(250);
            try {
                // worker threads of the app post their results back to the main looper
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            boolean changed = followActivities();
            Duration next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
            // A task counts as due when the next scheduled main-looper time is within 5 seconds of
            // the uptime clock; e.g. a task at 12000 ms with the clock at 8000 ms is due and keeps
            // the loop going, one at 14000 ms is not. A time of zero counts as nothing scheduled.
            boolean due = next.toMillis() > 0 && next.toMillis() - now() <= 5000;
            // Any change or due task resets the count, so settle returns only after three
            // uneventful steps in a row.
            quiet = changed || due ? 0 : quiet + 1;
        }
    }

    private static long now() {
        return android.os.SystemClock.uptimeMillis();
    }

    private boolean followActivities() {
        boolean changed = false;
        Intent next;
        // Drains every intent the app started since the last round, in order, each becoming a new
        // entry.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            startActivity(next);
            changed = true;
        }
        // Walks down from the top, so removing index i leaves the lower indices in place, and
        // finish can hand a result to the entry just below.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry entry = stack.get(i);
            if (entry.controller.get().isFinishing()) {
                finish(i);
                changed = true;
            }
        }
        // After starts and finishes, the top may be an entry that was paused when a later one was
        // pushed; it is resumed here.
        if (!stack.isEmpty() && !stack.getLast().resumed) {
            stack.getLast().controller.resume();
            stack.getLast().resumed = true;
            changed = true;
        }
        // the system grants at once what was granted before, without showing its dialog
        ShadowActivity.PermissionsRequest request = pendingPermissionRequest();
        // Requests are answered here only when every permission in them is already granted; the
        // rest stay pending until tap or answerPermissions.
        if (request != null && allGranted(request.requestedPermissions)) {
            answer(request, true);
            changed = true;
        }
        return changed;
    }

    private void startActivity(Intent intent) {
        Class<? extends Activity> activityClass = activityClass(intent);
        // An intent with no component, or one naming a class that is not a loadable Activity, is
        // only recorded in the trail; nothing is pushed.
        if (activityClass == null) {
            trail.add("(outside the app) " + intent);
            return;
        }
        int flags = intent.getFlags();
        // CLEAR_TASK finishes every entry from the top down before the new activity is pushed.
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) {
                finish(stack.size() - 1);
            }
        } else if ((flags & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)) != 0
                || launchMode(intent) == ActivityInfo.LAUNCH_SINGLE_TASK) {
            // Reuses the nearest entry of the same class, searching from the top: entries above it
            // are finished, it is paused if resumed, then it gets the intent through newIntent and
            // is resumed. If no entry matches, the loop ends and a new entry is pushed as usual.
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).controller.get().getClass() == activityClass) {
                    while (stack.size() > i + 1) {
                        finish(stack.size() - 1);
                    }
                    Entry existing = stack.getLast();
                    trail.add(activityClass.getSimpleName() + " (again)");
                    if (existing.resumed) {
                        existing.controller.pause();
                    }
                    existing.controller.newIntent(intent).resume();
                    existing.resumed = true;
                    return;
                }
            }
        }
        // The previous top is paused before the new activity is built, as on a device.
        if (!stack.isEmpty() && stack.getLast().resumed) {
            stack.getLast().controller.pause();
            stack.getLast().resumed = false;
        }
        trail.add(activityClass.getSimpleName());
        Entry entry = new Entry(Robolectric.buildActivity(activityClass, intent), intent);
        stack.add(entry);
        // setup() takes the activity through its lifecycle up to resumed, so the flag is set at
        // once.
        entry.controller.setup();
        entry.resumed = true;
    }

    /** The manifest's launch mode of the intent's activity. */
    private int launchMode(Intent intent) {
        try {
            return app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
        } catch (PackageManager.NameNotFoundException e) {
            // An activity missing from the manifest is treated as the standard launch mode.
            return ActivityInfo.LAUNCH_MULTIPLE;
        }
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> activityClass(Intent intent) {
        if (intent.getComponent() == null) {
            return null;
        }
        try {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            return Activity.class.isAssignableFrom(cls) ? (Class<? extends Activity>) cls : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** Destroys the activity at index and hands its result to the one below it. */
    private void finish(int index) {
        // Removed first, so stack.size() afterwards tells whether the entry was the top one.
        Entry entry = stack.remove(index);
        Activity activity = entry.controller.get();
        if (entry.resumed) {
            entry.controller.pause();
        }
        entry.controller.stop().destroy();
        // A result goes back only when the top entry is finished and another remains below: index
        // > 0 leaves an activity below it, and index == stack.size() means it was the last
        // element. E.g. with three entries, finishing index 2 leaves size 2 and delivers to the
        // new top; finishing index 1 delivers nothing.
        if (index > 0 && index == stack.size()) {
            ShadowActivity finished = shadowOf(activity);
            try {
                // The result code and data are the ones the finished activity set with setResult.
                shadowOf(stack.getLast().controller.get()).receiveResult(entry.intent, finished.getResultCode(),
                        finished.getResultIntent());
            } catch (RuntimeException notForResult) {
                // started without a request code
            }
        }
    }

    /** The permissions that the current activity asked for and nobody answered yet, or null. */
    ShadowActivity.PermissionsRequest pendingPermissionRequest() {
        Activity activity = current();
        if (activity == null) {
            return null;
        }
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // getLastRequestedPermission keeps returning the same request, so one already in answered
        // no longer counts as pending; each request is answered once.
        return request != null && !answered.contains(request) ? request : null;
    }

    /**
     * Requests answered through tap, answerPermissions or the automatic grant in followActivities.
     */
    private final List<ShadowActivity.PermissionsRequest> answered = new ArrayList<>();

    private boolean allGranted(String[] permissions) {
        for (String permission : permissions) {
            if (app.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** Answers the pending permission request as the system's permission dialog would. */
    void answerPermissions(boolean allow) {
        // Needs a pending request, since answer reads its permissions and request code.
        answer(pendingPermissionRequest(), allow);
        settle();
    }

    private void answer(ShadowActivity.PermissionsRequest request, boolean allow) {
        answered.add(request);
        // Every permission in the request gets the same result, all granted or all denied.
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (allow) {
            // The grant also changes the app's own permission state, so later checkSelfPermission
            // calls, and allGranted, see it.
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        current().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** The dialog shown over the current activity, or null. */
    Dialog dialog() {
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest != null && latest.isShowing() ? latest : null;
    }

    /**
     * Taps the visible button (or other clickable view) whose text is text, ignoring case; a
     * shown dialog is searched first. "Allow" and "Deny" answer a permission request. Returns
     * false when nothing on screen has that text.
     */
    boolean tap(String text) {
        // Allow and Deny count as the permission dialog's buttons only while a request is pending;
        // otherwise they are searched for like any other text.
        if (pendingPermissionRequest() != null && (text.equalsIgnoreCase("Allow") || text.equalsIgnoreCase("Deny"))) {
            answerPermissions(text.equalsIgnoreCase("Allow"));
            return true;
        }
        View view = null;
        if (dialog() != null) {
            view = findClickable(dialog().getWindow().getDecorView(), text);
        }
        if (view == null && current() != null) {
            view = findClickable(current().getWindow().getDecorView(), text);
        }
        if (view == null) {
            return false;
        }
        view.performClick();
        settle();
        return true;
    }

    private static View findClickable(View view, String text) {
        // Hidden views are skipped together with all their children.
        if (!view.isShown()) {
            return null;
        }
        // Matches ignoring case and surrounding spaces, then climbs to the nearest clickable
        // ancestor, the view itself included, because a label inside a clickable row is often not
        // clickable itself. If no ancestor is clickable, the result is null.
        if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString().trim())) {
            View clickable = view;
            while (clickable != null && !clickable.isClickable()) {
                clickable = clickable.getParent() instanceof View ? (View) clickable.getParent() : null;
            }
            return clickable;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Depth-first in child order, so the first match in layout order wins.
                View found = findClickable(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The visible texts of the screen, buttons in [brackets], a dialog's after the activity's. */
    List<String> screenTexts() {
        List<String> texts = new ArrayList<>();
        if (current() != null) {
            collectTexts(current().getWindow().getDecorView(), texts);
        }
        if (dialog() != null) {
            texts.add("-- dialog --");
            collectTexts(dialog().getWindow().getDecorView(), texts);
        }
        ShadowActivity.PermissionsRequest request = pendingPermissionRequest();
        if (request != null) {
            texts.add("-- permission request: " + String.join(", ", request.requestedPermissions) + " --");
            texts.add("[Allow]");
            texts.add("[Deny]");
        }
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().trim();
            if (!text.isEmpty()) {
                // A Button or any clickable view is shown in brackets; e.g. a clickable TextView
                // reading "OK" appears as "[OK]", a plain label just as its text.
                boolean button = view instanceof Button || view.isClickable() && !(view instanceof CompoundButton);
                texts.add(button ? "[" + text + "]" : text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the current activity, and a shown dialog centred over it, into a PNG file. */
    File screenshot(File file) throws IOException {
        View root = current().getWindow().getDecorView();
        // At least 1×1 pixel, since a bitmap cannot be created with zero width or height, as a
        // decor view that has not been laid out would give.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        if (dialog() != null) {
            View dialogRoot = dialog().getWindow().getDecorView();
            // A translucent black layer dims the activity behind the dialog before the dialog is
            // drawn.
            canvas.drawColor(0x99000000);
            canvas.save();
            // Centres the dialog; e.g. a 1080-pixel-wide bitmap and a 900-pixel-wide dialog shift
            // it right by 90 pixels.
            canvas.translate((bitmap.getWidth() - dialogRoot.getWidth()) / 2f,
                    (bitmap.getHeight() - dialogRoot.getHeight()) / 2f);
            dialogRoot.draw(canvas);
            canvas.restore();
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
