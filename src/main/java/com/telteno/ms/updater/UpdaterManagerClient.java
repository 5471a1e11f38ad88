/*
 * Process-wide singleton that relays updater events to registered listeners on the main thread and
 * also holds a simple ownership token. The static notify methods post message codes 502, 503, 505
 * and 506 to the handler of Events. While at least one listener is registered, the client's own
 * main-looper handler h is attached to Events; handleMessage dispatches each code it receives to
 * the matching listener callback. A listener may remove itself from inside its callback:
 * iterationItem records the running iterator, so removal goes through it instead of changing the
 * set under the loop. Listener, ownership and dispatch methods all lock the same instance.
 */
package com.telteno.ms.updater;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.HashSet;
import java.util.Iterator;

import app.scan.EventListener;
import app.scan.Events;
import app.scan.UpdateInfo;
import app.scan.ScanVerdict;

public final class UpdaterManagerClient implements Handler.Callback {

  // --- singleton {

  private static final UpdaterManagerClient instance = new UpdaterManagerClient();
  // Handler on the main looper that receives event messages
  private Handler h;

  /**
   * Returns the singleton and creates its main-looper handler on first call.
   *
   * @return UpdaterManagerClient reference
   */
  public static final UpdaterManagerClient getInstance() {
    // Locking on the instance makes concurrent first calls create only one Handler; binding it to
    // the main looper makes handleMessage run on the main thread.
    synchronized (instance) {
      if (instance.h == null) {
        instance.h = new Handler(Looper.getMainLooper(), instance);
      }
    }
    return instance;
  }

  private UpdaterManagerClient() {}

  // --- singleton }

  // --- monitor {
  // List of all listeners
  private final HashSet<EventListener> listeners = new HashSet<EventListener>();

  /**
   * Register new listener to receive events
   *
   * @param listener implementation of events interface
   * @return current state of events
   */
  public final synchronized int addListener(EventListener listener) {
    // Attaching happens only when the set goes from empty to non-empty; removeListener detaches
    // when it becomes empty again.
    if (listeners.size() == 0) {
      /*
       * Attach handler to events
       */
      Events.getInstance().attach(h);
    }
    // The set keeps one entry per listener, so registering the same listener twice needs only one
    // removal.
    listeners.add(listener);
    return Events.getInstance().state;
  }

  /** Remove previously registered listener */
  public final synchronized void removeListener(EventListener listener) {
    // handleMessage holds this lock while it calls a listener, and Java locks are reentrant, so a
    // listener removing itself during its callback reaches this branch. Removing it through the
    // running iterator keeps the loop valid, whereas listeners.remove would make the loop's next
    // call to next() throw ConcurrentModificationException.
    if (iterationItem.current == listener) {
      // The listener is being notified right now: remove it through the running iterator
      if (iterationItem.iterator != null) {
        iterationItem.iterator.remove();
        // Clearing the iterator stops a repeated removal within the same callback from calling
        // iterator.remove() twice, which would throw IllegalStateException.
        iterationItem.iterator = null;
      }
      iterationItem.current = null;
    } else {
      listeners.remove(listener);
    }
    if (listeners.size() == 0) {
      /*
       * Detach from events
       */
      Events.getInstance().detach(h);
    }
  }
  // --- monitor }

  // --- ownership {
  private Object owner;

  /**
   * Succeeds when nobody owns the client or the same object already does (compared by reference);
   * for example, claim(a) then claim(b) returns false until release(a).
   */
  public final synchronized boolean claim(Object owner) {
    if (this.owner != null) {
      if (owner != this.owner) {
        return false;
      }
    }
    this.owner = owner;
    return true;
  }

  public final synchronized void release(Object owner) {
    // A release by any object other than the current owner is ignored.
    if (this.owner == owner) {
      this.owner = null;
    }
  }
  // --- ownership }

  // --- notifications posted to Events {
  public static void notifyStart() {
    Events x = Events.getInstance();
    // Obtaining the message from Events' handler makes that handler its target; these messages
    // carry no arguments.
    Message msg = x.handler.obtainMessage(502);
    x.handler.sendMessage(msg);
  }

  public static void notifyUpdate(String uri, boolean hasmetainfo) {
    Events x = Events.getInstance();
    Message msg = x.handler.obtainMessage(503);
    msg.obj = uri;
    // The uri travels in obj and the flag in arg1 as 1 or 0.
    msg.arg1 = hasmetainfo ? 1 : 0;
    x.handler.sendMessage(msg);
  }

  public static void notifyFinish() {
    Events x = Events.getInstance();
    Message msg = x.handler.obtainMessage(505);
    x.handler.sendMessage(msg);
  }

  public static void notifyError() {
    Events x = Events.getInstance();
    Message msg = x.handler.obtainMessage(506);
    x.handler.sendMessage(msg);
  }
  // --- notifications posted to Events }

  @Override
  public final synchronized boolean handleMessage(Message msg) {
    // Each code goes to one callback: 502 to onStateA, 505 to onStateB, 506 to onStateC, 503 to
    // onItem and 507 to onResult; any other code returns false, so the message is not handled
    // here.
    switch (msg.what) {
      case 502:
        {
          Iterator<EventListener> i = listeners.iterator();
          while (i.hasNext()) {
            // The iterator is recorded before each callback so that removeListener can remove the
            // current listener through it.
            iterationItem.iterator = i;
            iterationItem.current = iterationItem.iterator.next();
            iterationItem.current.onStateA(msg.arg1);
          }
          // Clearing both fields after the loop sends later removals back to the plain
          // listeners.remove path.
          iterationItem.current = null;
          iterationItem.iterator = null;
          break;
        }
      case 505:
        {
          Iterator<EventListener> i = listeners.iterator();
          while (i.hasNext()) {
            iterationItem.iterator = i;
            iterationItem.current = iterationItem.iterator.next();
            iterationItem.current.onStateB(msg.arg1);
          }
          iterationItem.current = null;
          iterationItem.iterator = null;
          break;
        }
      case 506:
        {
          Iterator<EventListener> i = listeners.iterator();
          while (i.hasNext()) {
            iterationItem.iterator = i;
            iterationItem.current = iterationItem.iterator.next();
            iterationItem.current.onStateC(msg.arg1);
          }
          iterationItem.current = null;
          iterationItem.iterator = null;
          break;
        }
      case 503:
        {
          Iterator<EventListener> i = listeners.iterator();
          while (i.hasNext()) {
            iterationItem.iterator = i;
            iterationItem.current = iterationItem.iterator.next();
            iterationItem.current.onItem(msg.arg1, (UpdateInfo) msg.obj);
          }
          iterationItem.current = null;
          iterationItem.iterator = null;
          break;
        }
      case 507:
        {
          Iterator<EventListener> i = listeners.iterator();
          while (i.hasNext()) {
            iterationItem.iterator = i;
            iterationItem.current = iterationItem.iterator.next();
            iterationItem.current.onResult((ScanVerdict) msg.obj);
          }
          iterationItem.current = null;
          iterationItem.iterator = null;
          break;
        }
      default:
        return false;
    }
    return true;
  }

  // Listener currently being notified and the iterator over the listeners
  private class IterationItem<E> {
    /**
     * Listener whose callback is running, or null outside dispatch.
     */
    E current;
    /**
     * Iterator of the dispatch loop, or null once used for a removal or after dispatch.
     */
    Iterator<E> iterator;
  }

  private IterationItem<EventListener> iterationItem = new IterationItem<EventListener>();
}
