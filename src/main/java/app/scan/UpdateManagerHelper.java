/*
 * Runs update-server requests and stream copies on one dedicated HandlerThread while the calling
 * thread blocks for the outcome. runTask and copyStream post a message whose obj is a RemoteTask
 * or StreamCopyTask, then wait on the handler's monitor. handleMessage fills in that task's
 * result, error or count on the looper thread and calls notifyAll. Each wait gives up after 300000
 * ms. fetchKeyAccept sets busyState while its request runs so that a stop message (what 703)
 * leaves the thread alive, and lastStream ties copyStream to the stream runTask last returned.
 */
package app.scan;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;

/**
 * Helper class designed to support update manager activities.
 */
final class UpdateManagerHelper implements Handler.Callback {
  
  /**
   * Request sent to the handler thread: type selects the branch in handleMessage, input and extra
   * carry its arguments, and the caller stops waiting once result, error or a non-negative
   * resultCode is set.
   */
  static final class RemoteTask {
    public final int type;
    /*package*/ RemoteTask(final int type) {
      this.type = type;
    }
    public Object input = null;
    public Object extra = null;
    public IOException error = null;
    public InputStream result = null;
    /**
     * -1 means not yet answered; handleMessage stores the client's status code here after any case
     * that did not throw.
     */
    public int resultCode = -1;
  }
  
  /**
   * One bounded read-and-write step: count keeps the bytes moved or -1 at end of stream, and the
   * handler thread clears source to signal completion.
   */
  static final class StreamCopyTask {
    private StreamCopyTask() {
    }
    public InputStream source = null;
    public OutputStream sink = null;
    public IOException error = null;
    public int count = -1;
  }
  
  private Handler handler = null;
  private HandlerThread handlerThread = null;
  final UpstreamClient updateClient;
  /**
   * Stream last handed out by runTask; copyStream compares against it by identity.
   */
  private InputStream lastStream = null;
  
  private final BusyFlag busyState = new BusyFlag();
  
  /**
   * Creates a new helper instance.
   * @param context an Android context for the update client
   */
  public UpdateManagerHelper(final Context context) {
    handlerThread = new HandlerThread("UpdateManagerHelperThread");
    handlerThread.start();
    // The handler is bound to the new thread's looper with this instance as callback, so every
    // posted message is handled on that thread in send order.
    handler = new Handler(handlerThread.getLooper(),this);
    updateClient = new UpstreamClient(context);
  }
  
  @Override
  protected final void finalize() throws Throwable {
    // Quits the looper when the helper is collected, unless a stop message already did so and set
    // handlerThread to null.
    try {
      if (handlerThread != null) {
        handlerThread.getLooper().quit();
        handlerThread = null;
      }
    } finally {
      super.finalize();
    }
  }
  
  final InputStream runTask(final RemoteTask task) throws IOException {
    final Message message = handler.obtainMessage(701);
    message.obj = task;
    // The monitor is taken before sending, so the handler thread's notifyAll in its finally block
    // cannot run until this thread is inside wait, which releases the monitor; a fast reply is
    // therefore not missed.
    synchronized (handler) {
      if (!handler.sendMessage(message)) {
        return null;
      }
      try {
        // wait for the remote task
        final long startTime = SystemClock.elapsedRealtime();
        long usedTime;
        do {
          usedTime = SystemClock.elapsedRealtime() - startTime;
          if (usedTime > 300000L) {
            break;
          }
          // Waits only for the rest of the 300000 ms budget, e.g. after 120000 ms have passed it
          // waits at most 180000 ms more; the loop re-checks the task because notifyAll also fires
          // for other tasks and for stop.
          handler.wait(/*remainingTime=*/300000L - usedTime);
        } while(task.result == null && task.error == null && task.resultCode < 0);
        if (task.error != null) {
          // The IOException captured on the handler thread is rethrown here unchanged;
          // sneakyThrow's type parameter lets it compile as a RuntimeException throw.
          throw UpdateManagerHelper.<RuntimeException>sneakyThrow(task.error);
        }
        lastStream = task.result;
        return lastStream;
      } catch (final InterruptedException e) {
      }
      // Only an interrupt ends here, returning null; a timeout leaves the loop instead and returns
      // task.result, which may still be null.
      return null;
    } 
  }
  
  @Override
  public final boolean handleMessage(final Message msg) {
    switch (msg.what) {
      default:
        return false;
      case 701://remote task
        RemoteTask data = (RemoteTask)msg.obj;
        try {
          switch (data.type) {
            default:
              // An unknown type throws an unchecked exception that the IOException catch does not
              // take; the finally block still wakes the caller before it leaves handleMessage.
              throw new RuntimeException("unhandled remote task type: "+data.type);
            case 1://activation or update request
              final UpdateAction action = (UpdateAction)data.input;
              String activationCode = (String)data.extra;
              InputStream inb = null;
              // Only these four actions open a connection; any other action leaves result null,
              // and the caller is released by resultCode alone.
              if (action==UpdateAction.mmtActivate || action==UpdateAction.mmtLongKeyActivate || action==UpdateAction.mmtUpdate || action==UpdateAction.mmtUpdateGetCCRCredentials) {
                // A null code keeps the activation code already stored.
                if (activationCode != null) updateClient.configStore.activationCode = activationCode;
                URL url = new URL(UpstreamClient.buildUrl(updateClient.configStore.getBaseUrl(action), updateClient.configStore.getQuery(action)));
                inb = updateClient.openStream(updateClient.requestQueue.openConnection(url));
              }
              //store result
              data.result = inb;
            break;
            case 2://key accept request
              Hashtable<String,String> keyParams = (Hashtable<String,String>)data.extra;
              UpdateAction action2 = (UpdateAction)data.input;
              InputStream inb2 = null;
              if (action2==UpdateAction.mmtActivateKeyAccept || action2==UpdateAction.mmtUpdateKeyAccept) {
                // The key parameters are stored in configStore before getQuery is called for the
                // key-accept action.
                updateClient.configStore.keyDownloadParams = keyParams;
                URL url2 = new URL(UpstreamClient.buildUrl(updateClient.configStore.getBaseUrl(action2), updateClient.configStore.getQuery(action2)));
                inb2 = updateClient.openStream(updateClient.requestQueue.openConnection(url2));
              }
              //store result
              data.result = inb2;
            break;
            case 4://mmt promotion message
              String kn = (String)data.input;
              updateClient.configStore.keyPromoName = kn;
              // Promotion and software-download requests have no action filter and open their
              // connection through HttpConnections with an explicit connect rather than through
              // requestQueue.
              HttpURLConnection promoConnection = HttpConnections.open(new URL(UpstreamClient.buildUrl(updateClient.configStore.getBaseUrl(UpdateAction.mmtPromotionMessage), updateClient.configStore.getQuery(UpdateAction.mmtPromotionMessage))));
              promoConnection.connect();
              InputStream inb3 =updateClient.openStream(promoConnection);
              data.result = inb3;
            break;
            case 5://software download
              HttpURLConnection downloadConnection = HttpConnections.open(new URL(UpstreamClient.buildUrl(updateClient.configStore.getBaseUrl(UpdateAction.mmtSoftwareDownload), updateClient.configStore.getQuery(UpdateAction.mmtSoftwareDownload))));
              downloadConnection.connect();
              InputStream inb4 =updateClient.openStream(downloadConnection);
              data.result = inb4;
            break;
          }
          // Reached only when the switch completed without throwing.
          data.resultCode = updateClient.statusCode;
        } catch (final IOException e) {
          // Stored for runTask to rethrow on the caller's thread.
          data.error = e;
        } finally {
          synchronized (handler) {
            handler.notifyAll();
          }
        }
        return true;
      case 702://copy stream
        StreamCopyTask data2 = (StreamCopyTask)msg.obj;
        try {
          // Moves at most one read of up to 1024 bytes per message, so copyStream must be called
          // repeatedly to move a whole stream; a read of -1 writes nothing.
          final byte buff[] = new byte[1024];
          final int count = data2.source.read(buff);
          if (count != -1) {
            data2.sink.write(buff,0,count);
          }
          data2.count = count;
        } catch (final IOException e) {
          data2.error = e;
        } finally {
          synchronized (handler) {
            // Clearing source under the monitor is the completion signal that copyStream's loop
            // waits for, and it is cleared even after an error.
            data2.source = null;
            handler.notifyAll();
          }
        }
        return true;
      case 703:
        boolean doStop = false;
        // Stop is skipped while fetchKeyAccept holds busyState, so an in-flight key-accept request
        // is not torn down; the message is still reported as handled.
        synchronized (busyState) {
          doStop = !busyState.value;
        }
        if (doStop) {
          //stop blocked service and quit this looper
          synchronized (handler) {
            // Wakes blocked callers before the request queue is shut down and the looper quits.
            handler.notifyAll();
          }
          if (updateClient.requestQueue != null) {
            updateClient.requestQueue.shutdown();
          }
          if (handlerThread != null) {
            handlerThread.getLooper().quit();
            handlerThread = null;
          }
        }
      return true;
    }
  }
  
  public final int copyStream(final InputStream source, final OutputStream sink) throws IOException {
    // Identity check: only the stream most recently returned by runTask may be copied.
    if (source != lastStream) {
      throw new IllegalArgumentException("The download stream should not be handled by update manager helper!");
    }
    //prepare stream-copy task
    final StreamCopyTask data = new StreamCopyTask();
    data.source = source;
    data.sink = sink;
    //send as message
    final Message message = handler.obtainMessage(702);
    message.obj = data;
    synchronized (handler) {
      // -1 is also the result for a message that could not be queued, a timeout (count is still
      // -1) and an interrupt, so these cannot be told apart from end of stream.
      if(!handler.sendMessage(message)) {
        return -1;
      }
      //wait for result
      try {
        final long startTime = SystemClock.elapsedRealtime();
        do {
          // Example: the 300000 ms budget minus 45000 ms elapsed leaves a 255000 ms wait; a
          // non-positive remainder ends the loop.
          final long remainingTime = (/*max.wait:*/300000L/*ms*/) - (SystemClock.elapsedRealtime()-startTime);
          if (remainingTime <= 0L) {
            break;
          }
          handler.wait(remainingTime);
        } while(data.source != null && data.error == null);   
        if (data.error != null) {
          throw data.error;
        }
        return data.count;
      } catch (final InterruptedException e) {
      }
      return -1;
    }
  }
  
  public final InputStream fetchKeyAccept(final boolean activate, Hashtable<String,String> keyParams) throws IOException {
    InputStream is = null;
    // Set before the request is posted and cleared in finally even on failure, so a stop message
    // can only take effect outside this window.
    synchronized (busyState) {
      busyState.value = true;
    }
    try {
      //prepare remote task
      final RemoteTask data = new RemoteTask(2);
      // Type 2, with the activate flag choosing between the two key-accept actions that
      // handleMessage acts on.
      data.input = (activate ? UpdateAction.mmtActivateKeyAccept : UpdateAction.mmtUpdateKeyAccept);
      data.extra = keyParams;
      is = runTask(data);
    } finally {
      synchronized (busyState) {
        busyState.value = false;
      }
    }
    return is;
  }
  
  // rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
    // The cast to T is unchecked and erased, so the original Throwable is thrown as is; the
    // declared RuntimeException return type lets callers write throw sneakyThrow(...).
    throw (T) thrown;
  }
}
