/*
 * A delete callback for cache files merged away by AudioCacheService that keeps the service and
 * path but ignores the result.
 */
package com.daldavan.thomasarya.relademicinta;

final class MergedFileDeleteCallback
    implements AsyncFileDeleter.DeleteCallback
{
  @Override
  public void onDeleteResult(boolean deleted) {}

  final AudioCacheService service;

  final String path;

  MergedFileDeleteCallback(AudioCacheService service, String path)
  {
    this.service = service;
    this.path = path;
  }
}
