/*
 * Callback that receives a cache item's new status, keyed by its source URI.
 */
package com.daldavan.thomasarya.relademicinta;

import com.daldavan.thomasarya.relademicinta.CacheItem.ItemStatus;

public interface StatusListener
{
  void onStatusChanged (String fromURI, ItemStatus status);
}
