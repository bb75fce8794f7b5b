/*
 * Receives the result of a TrackTagsTask, once for each task.
 */
package com.evsalix.chansonalibieva;

interface TrackTagsListener
{
  /**
   * Called on the main thread, with null when the file has no readable tags.
   */
  void onTagsRead(TrackTags tags);
}
