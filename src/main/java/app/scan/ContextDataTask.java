package app.scan;

import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Schedule-able task that hands a JSON object to {@link UpstreamQueue#setAppData(JSONObject)}.
 */
final class ContextDataTask implements Callable<Object> {

  private UpstreamImplementation owner;
  private JSONObject data;

  ContextDataTask(UpstreamImplementation owner, JSONObject data) {
    this.owner = owner;
    this.data = data;
  }

  @Override
  public final Object call() {
    // The object is passed as given, without the string copy that enqueue makes. owner.client must
    // already be set.
    owner.client.setAppData(data);
    return null;
  }
}
