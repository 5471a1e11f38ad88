/*
 * Turns a remote lookup response into plain values for a subclass callback. The inner binder stub
 * receives the tuple, copies its flags, action, domain and categories, and then invokes the
 * abstract method of the OrspCallback that created it.
 */
package com.telteno.ms.reputation.orsp;

import com.telteno.spapi.OrspNrsTuple;

import app.scan.OrspResponseListener;

public abstract class OrspCallback {

    protected abstract void onReputationReceived(
            int flags, int action, OrspConnector.OrspCategoryAdapter[] cats, String url);

    /**
     * Being an inner class, each stub is tied to the OrspCallback instance that created it, and it
     * reports only to that instance.
     */
    class LightOrspResponseCallback extends OrspResponseListener.Stub {
        private OrspCallback owner = OrspCallback.this;

        @Override
        public void QueryNrsResponseReceived(OrspNrsTuple tuple, String[] clients) {
            int flags;
            int action;
            String url;
            // Stays null when the tuple is null, when its category array is null, or when that
            // array is empty.
            OrspConnector.OrspCategoryAdapter[] cats = null;
            if (tuple != null) {
                flags = tuple.flags;
                action = tuple.action;
                url = tuple.domain;

                if (tuple.cats != null) {
                    if (tuple.cats.length > 0) {
                        cats = new OrspConnector.OrspCategoryAdapter[tuple.cats.length];
                        for (int i = 0; i < tuple.cats.length; ++i)
                            cats[i] = new OrspConnector.OrspCategoryAdapter(tuple.cats[i]);
                    }
                }
            } else {
                // A null tuple is reported as zero flags and zero action, with no url and no
                // categories.
                action = flags = 0;
                url = null;
            }
            owner.onReputationReceived(flags, action, cats, url);
        }
    }
}
