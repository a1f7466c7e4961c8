package com.dalvolix.com.dalvolix.rerewards;

// Receives the result of a sync (syncOffers) on the main thread.
public interface AsyncResponse {
    void processFinish(String output);
}
