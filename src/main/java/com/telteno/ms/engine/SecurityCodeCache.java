package com.telteno.ms.engine;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import androidx.collection.ArrayMap;

/**
 * Tracks the lifecycle of the application's activities to follow whether
 * the application is in the foreground, and forgets the entered security code when it leaves it.
 */
public class SecurityCodeCache implements
      Application.ActivityLifecycleCallbacks
{
   /**
    * The instance is created lazily on the first getInstance call.
    */
   private static SecurityCodeCache instance;

   /**
    * The map of activities that were paused without finishing. An activity
    * is removed from it again when it resumes or stops.
    */
   public final Map<String, List<WeakReference<Activity>>> resumedActivities = new ArrayMap<>(3);

   /**
    * The map of finishing activities.
    * Finishing activities goes to pause & {@link Activity#isFinishing()}
    * returns true. They may go to stop after that or they may go to resume
    * again (dialog on top for example).
    */
   private final Map<String, List<WeakReference<Activity>>> finishingActivities = new ArrayMap<>(3);

   /** The map of started activities. */
   public final Map<String, List<WeakReference<Activity>>> startedActivities = new ArrayMap<>(3);

   public int startedCount;

   /**
    * Whether the security code was already entered: set after a confirmed settings change,
    * cleared when the application goes to the background.
    */
   public boolean codeEntered;

   /**
    * @return singleton instance.
    */
   public static SecurityCodeCache getInstance()
   {
      if (instance == null)
      {
         instance = new SecurityCodeCache();
      }
      return instance;
   }

   private SecurityCodeCache() {}

   /**
    * {@inheritDoc}
    * Add activity to started list.
    */
   @Override
   public void onActivityStarted(Activity activity)
   {
      ++startedCount;
      addActivity(activity, startedActivities);
   }

   /**
    * {@inheritDoc}
    * Remove the activity from resumed list and finishing list.
    */
   @Override
   public void onActivityResumed(Activity activity)
   {
      removeActivity(activity, resumedActivities);
      removeActivity(activity, finishingActivities);
   }

   /**
    * {@inheritDoc}
    * Remove the activity from resumed list and finishing list. Add the
    * activity to the appropriate list.
    */
   @Override
   public void onActivityPaused(Activity activity)
   {
      // Clearing both maps first leaves the activity in exactly one of them after the pause.
      removeActivity(activity, resumedActivities);
      removeActivity(activity, finishingActivities);

      if (!activity.isFinishing())
      {
         addActivity(activity, resumedActivities);
      }
      else
      {
         --startedCount;
         addActivity(activity, finishingActivities);
      }
   }

   /**
    * {@inheritDoc}
    * Remove the activity from started list. If there are no activities in
    * started list anymore, the application has been brought to background.
    * If the activity was finishing, the application is also been brought to
    * background.
    */
   @Override
   public void onActivityStopped(Activity activity)
   {
      // try to find the activity from the finishing list first
      boolean removed = removeActivity(activity, finishingActivities);
      // If the activity is not in the finishing map, the count was not lowered at pause, so it is
      // lowered here. Each start is balanced by one decrement, either at a finishing pause or at
      // stop.
      if (!removed)
      {
         // if not found, try to find it from the started list too
         --startedCount;
         removeActivity(activity, startedActivities);
      }

      // if we have no activities anymore - we have been brought to background
      // but if we are only changing configuration, ignore the change
      if (startedCount == 0 && !activity.isChangingConfigurations())
      {
         codeEntered = false;
      }

      boolean removedResumed = removeActivity(activity, resumedActivities);
      // if activity has been finished, we go to background even if the
      // application still contains other started activities
      if (activity.isFinishing() && removedResumed)
      {
         // removedResumed is true only when the activity paused while not finishing, so it sat in
         // the resumed map, and is finishing by the time it stops. Such a stop clears codeEntered
         // even while other activities are started.
         codeEntered = false;
      }
   }

   private static void addActivity(
         Activity activity,
         Map<String, List<WeakReference<Activity>>> map)
   {
      // Entries are keyed by simple class name, so instances of one class, or same-named classes
      // in different packages, share a list. Entries within a list are told apart by identity.
      String activityName = activity.getClass().getSimpleName();
      List<WeakReference<Activity>> activityList = map.get(activityName);
      if (activityList == null)
      {
         activityList = new ArrayList<WeakReference<Activity>>(3);
      }
      else
      {
         // pre-check if we already had the activity
         // map.get returns the reference to the list, which has been already
         // modified
         for (WeakReference<Activity> ref : activityList)
         {
            if (ref.get() == activity) return;  // already present; don't add
         }
      }
      activityList.add(new WeakReference<Activity>(activity));
      map.put(activityName, activityList);
   }

   private static boolean removeActivity(
         Activity activity,
         Map<String, List<WeakReference<Activity>>> map)
   {
      String activityName = activity.getClass().getSimpleName();
      List<WeakReference<Activity>> activityList = map.get(activityName);
      if (activityList != null)
      {
         boolean removed = false;
         // The index advances only when nothing was removed, because a removal shifts the next
         // entry into slot i. Cleared references are pruned along the way.
         for (int i = 0; i < activityList.size(); )
         {
            WeakReference<Activity> ref = activityList.get(i);
            Activity listedActivity = ref.get();
            if (listedActivity == activity)
            {
               activityList.remove(ref);
               removed = true;
            }
            else if (listedActivity == null)
            {
               activityList.remove(ref);
            }
            else
            {
               i++;
            }
         }

         // An emptied list is dropped, so a name stays in the map only while it has live entries.
         if (activityList.size() == 0)
         {
            map.remove(activityName);
         }
         else
         {
            map.put(activityName, activityList);
         }

         // This is true only when the given activity itself was found. Pruning cleared entries
         // alone returns false.
         return removed;
      }
      else
      {
         return false;
      }
   }

   @Override
   public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

   @Override
   public void onActivitySaveInstanceState(Activity activity, Bundle outstate) {}

   @Override
   public void onActivityDestroyed(Activity activity) {}
}
