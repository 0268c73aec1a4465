/*
 * Declares the read access to preloaded search data: the first search result, call logs, an
 * Integer list ordered by count, people, and favorites. It also provides a check for whether
 * preloading has finished.
 */
package com.android.htcdialer.search;

import java.util.ArrayList;

public interface PreloadHelper {
    public boolean isPreloadDone();

    public ArrayList<int[]> getPreloadFirstSearchResult();

    public ArrayList<DialerCallLog> getPreloadCallLog();

    public ArrayList<Integer> getPreloadCallLogOrderByCount();
    public ArrayList<DialerContact> getPreloadPerson();

    public ArrayList<DialerContact> getPreloadPersonWithoutName();

    public ArrayList<DialerContact> getPreloadFavorite();

    public ArrayList<DialerContact> getPreloadFavoriteWithoutName();
}
