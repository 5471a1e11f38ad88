/*
 * Wraps owner.client.maybePost(true) as a Callable for an executor; owner.client must already be
 * set when call runs.
 */
package app.scan;

import java.util.concurrent.Callable;

/**
 * Schedule-able task for calling {@link UpstreamQueue#maybePost(boolean)}.
 */
final class MaybePostTask implements Callable<Object> {

  private UpstreamImplementation owner;

  MaybePostTask(UpstreamImplementation owner) {
    this.owner = owner;
  }

  @Override
  public final Object call() {
    owner.client.maybePost(true);
    return null;
  }
}
