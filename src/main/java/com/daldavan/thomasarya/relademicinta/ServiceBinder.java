/*
 * Wraps a service object so a client bound in the same process can call it directly through
 * getService.
 */
package com.daldavan.thomasarya.relademicinta;

import android.os.Binder;

/**
 * Binder of a local service: a bound client in the same process gets the service itself.
 */
public class ServiceBinder<T> extends Binder
{
  private final T service;

  public ServiceBinder (T service)
  {
    this.service = service;
  }

  public T getService ()
  {
    return service;
  }
}
