package com.teldefen;

/**
 * Track-end hook of CrossFadePlayer. It is called on the main looper for a native completion, or
 * on a crossfade Timer thread (after Looper.prepare) when the crossfade offset is set.
 */
public interface PlaybackCompletionListener {
    void onCompletion(CrossFadePlayer player);
}
