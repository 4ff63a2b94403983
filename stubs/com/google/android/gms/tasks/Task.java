// Stand-in for Play services' Task (see README): a result that is already there, or its failure.
package com.google.android.gms.tasks;

import java.util.function.Consumer;

public class Task<T> {
  private final T result;
  private final Exception error;

  public Task(T result, Exception error) {
    this.result = result;
    this.error = error;
  }

  public Task<T> addOnSuccessListener(Consumer<? super T> listener) {
    if (error == null) listener.accept(result);
    return this;
  }

  public Task<T> addOnFailureListener(Consumer<Exception> listener) {
    if (error != null) listener.accept(error);
    return this;
  }
}
