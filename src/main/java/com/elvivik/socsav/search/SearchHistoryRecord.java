/*
 * A search term stamped with the time it was created; the no-argument constructor leaves every
 * field null.
 */
package com.elvivik.socsav.search;

import java.util.Date;

public class SearchHistoryRecord {

  String searchTerm;
  Date timestamp;
  Long _id;

  public SearchHistoryRecord(String term) {
    searchTerm = term;
    timestamp = new Date();
  }

  public SearchHistoryRecord() {
    super();
  }

  public String getTerm() {
    return searchTerm;
  }

}
