/*
 * Adds a board target (type and source id), the content uri a subclass builds from that target,
 * and the chosen sections to the base request storage. setTarget is the only place that sets
 * contentUri. getContentUri, getSourceId, getType and toString all depend on a target having been
 * set first.
 */
package com.brivelin.db;

import android.net.Uri;
import android.util.Pair;

import com.brivelin.db.model.BoardType;
import com.brivelin.model.BoardSection;

/**
 * Parameters storage for the request to board content provider.
 *
 */
abstract class BoardRequestParametersStorage extends RequestParametersStorage {

  private Uri contentUri;
  private BoardSection[] sections;
  private Pair<BoardType, String> target;

  BoardRequestParametersStorage(final DBCacheResultReceiver dbResultReceiver) {
    super(dbResultReceiver);
  }

  BoardRequestParametersStorage(final DBCacheResultReceiver dbResultReceiver, final boolean shouldUpdate) {
    super(dbResultReceiver, shouldUpdate);
  }

  public Uri getContentUri() {
    return contentUri;
  }

  public void setTarget(final Pair<BoardType, String> target) {
    this.target = target;
    // The pair holds the type first and the source id second, but buildUri takes them in the
    // opposite order.
    contentUri = buildUri(target.second, target.first);
  }

  public void setTarget(final BoardType type, final String sourceId) {
    // Wraps the two values in a Pair so that the uri is rebuilt in one place.
    setTarget(new Pair<BoardType, String>(type, sourceId));
  }

  public Pair<BoardType, String> getTarget() {
    return target;
  }

  @Override
  public String toString() {
    return "DB request for the source " + getSourceId();
  }

  public void setSections(final BoardSection[] sections) {
    this.sections = sections;
  }

  public BoardSection[] getSections() {
    return sections;
  }

  public String getSourceId() {
    // Requires setTarget to have been called first, because target is null until then.
    return target.second;
  }

  public BoardType getType() {
    return target.first;
  }

  /**
   * Subclasses decide the uri for a given source and board type; it is rebuilt on every setTarget
   * call.
   */
  abstract Uri buildUri(final String sourceId, final BoardType type);
}
