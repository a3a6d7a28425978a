/*
 * Keeps a first-in first-out queue of artist ids for each station id, with no duplicates within a
 * queue, in one process-wide instance from getInstance. Callers push ids, pop the head when
 * choosing the next artist, and can withdraw an id before it is popped.
 */
package com.cyrilor.android.radio.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlayMeNextCache {

  // Lazily created singleton.
  private static PlayMeNextCache instance=null;
  // Queued artist ids per station id.
  private Map<Long, List<Long>>playMeNextDict = new HashMap<Long, List<Long>>();

  public static PlayMeNextCache getInstance(){
    if (instance == null) {
      instance = new PlayMeNextCache();
    }
    return instance;
  }
  
  /**
   * Protected, so only subclasses and this package can create instances other than the shared one.
   */
  protected PlayMeNextCache() {
  }
  
  public void pushArtistIdForStation(Long artistId, Long stationId) {
    if (artistId == null || stationId == null) {
      return;
    }
    // Null ids are ignored and an id already queued is not added again. Pushing 5, 7, 5 for
    // station 1 leaves [5, 7].
    List<Long> stationArtistIdCache = playMeNextDict.get(stationId);
    if (stationArtistIdCache == null) {
      stationArtistIdCache = new ArrayList<Long>();
      stationArtistIdCache.add(artistId);
    } else {
      if (!stationArtistIdCache.contains(artistId)) {
        stationArtistIdCache.add(artistId);
      }
    }
    playMeNextDict.put(stationId, stationArtistIdCache);
  }
  
  //The first in, first out item.
  public Long popNextAristIdForStation(Long stationId) {
    // 0 is returned when the station is null or its queue is missing or empty, so callers must
    // read 0 as "no artist".
    Long artistId= new Long(0);
    if (stationId == null) {
      return artistId;
    }

    List<Long> stationArtistIdCache = playMeNextDict.get(stationId);
    if (stationArtistIdCache  != null && stationArtistIdCache.size() > 0) {
      // Takes the oldest entry: with [5, 7], successive pops return 5, then 7, then 0.
      artistId = stationArtistIdCache.get(0);
      stationArtistIdCache.remove(0);
      playMeNextDict.put(stationId, stationArtistIdCache);
    }
    return artistId;
  }
  
  public void removeArtistFromStationCache(Long artistId, Long stationId) {
    if (artistId == null || stationId == null) {
      return;
    }

    List<Long> stationArtistIdCache = playMeNextDict.get(stationId);
    // Because artistId is a Long, remove(Object) is chosen, which deletes the matching id rather
    // than the entry at that index.
    if (stationArtistIdCache != null && stationArtistIdCache.size() > 0 && stationArtistIdCache.remove(artistId)) {
      playMeNextDict.put(stationId, stationArtistIdCache);
    }
  }
}
