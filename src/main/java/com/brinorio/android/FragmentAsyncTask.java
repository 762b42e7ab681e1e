/*
 * Runs a background task and delivers its outcome through a TaskManager rather than directly on
 * completion. doInBackground wraps either the result or a thrown Exception in a ResultContainer.
 * onPostExecute hands a Runnable to runWhenReady, which then calls onTaskPostExecute or
 * onTaskError.
 */
package com.brinorio.android;

import android.os.AsyncTask;

public abstract class FragmentAsyncTask<Params, Progress, InnerResult>
    extends AsyncTask<Params, Progress, FragmentAsyncTask.ResultContainer<InnerResult>> {

  public static interface TaskManager {

    void runWhenReady(Runnable scheduledCode);
  }

  public static class ResultContainer<Result> {

    Exception exception;
    Result result;

    private ResultContainer(Exception exception) {
      this.exception = exception;
    }

    private ResultContainer(Result result) {
      this.result = result;
    }
  }

  private TaskManager fragment;

  protected FragmentAsyncTask(TaskManager fragment) {
    this.fragment = fragment;
  }

  protected abstract InnerResult doTaskInBackground(Params... params) throws Exception;

  /**
   * Final, so subclasses supply doTaskInBackground; only Exception is caught, and Errors still
   * leave the task.
   */
  @Override
  protected final ResultContainer<InnerResult> doInBackground(Params... params) {
    ResultContainer<InnerResult> container;
    try {
      container = new ResultContainer<InnerResult>(doTaskInBackground(params));
    } catch (Exception e) {
      container = new ResultContainer<InnerResult>(e);
    }
    return container;
  }

  protected void onTaskPostExecute(InnerResult result) {

  }

  protected void onTaskError(Exception result) {

  }

  @Override
  protected final void onPostExecute(final ResultContainer<InnerResult> resultContainer) {
    fragment.runWhenReady(new Runnable() {
      public void run() {
        // A null exception selects the success path even when the result is itself null.
        if (resultContainer.exception == null) {
          onTaskPostExecute(resultContainer.result);
        } else {
          onTaskError(resultContainer.exception);
        }
      }
    });

  }

}
