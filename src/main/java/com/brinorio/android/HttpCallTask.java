/*
 * Executes one HTTP call off the main thread and reports the outcome to a WidgetEnvironment.
 * doInBackground sends the call through the activity's RemoteService and keeps any exception in a
 * field; onPostExecute shows an error or runs the call's response handler.
 */
package com.brinorio.android;

import android.os.AsyncTask;

import com.brinorio.log.Logger;
import com.brinorio.remote.HttpException;
import com.brinorio.remote.RemoteService;
import com.brinorio.rhino.FunctionCall;
import com.brinorio.rhino.HttpCall;

import java.io.IOException;

class HttpCallTask extends AsyncTask<HttpCall, Integer, RemoteService.HttpCallResponse> {
  static private final Logger log = Logger.get("ApiCallTask");

  private WidgetEnvironment environment;
  private HttpCall call;
  private Exception error;

  public HttpCallTask(WidgetEnvironment environment) {
    this.environment = environment;
  }

  /**
   * onPostExecute reads this field, so an environment set before completion receives the outcome.
   */
  public void setEnvironment(WidgetEnvironment environment) {
    this.environment = environment;
  }

  @Override
  protected RemoteService.HttpCallResponse doInBackground(HttpCall... params) {
    RemoteService.HttpCallResponse response = null;
    // Only the first call is used; the array must hold at least one.
    call = params[0];
    RemoteService remote = Env.getRemote(environment.getActivity());
    try {
      response = remote.callHttp(call.getEndpoint(), call.getMethod(), call.getPath(), call.getPayload(),
          call.getHeaders());
    } catch (Exception e) {
      error = e;
    }

    return response;
  }

  @Override
  protected void onPostExecute(RemoteService.HttpCallResponse result) {
    try {
      if (error != null) {
        try {
          // Rethrowing lets the catch clauses sort the error: IOException becomes a communication
          // error, anything else an action error.
          throw error;
        } catch (IOException e) {
          log.warn("API Error", e);
          environment.showError(R.string.error_communicating, e);
        } catch (Exception e) {
          environment.showError(R.string.error_action, e);
          log.error(e);
        }
      } else {
        FunctionCall responseHandler = call.responseHandler(result);
        // A failed status with no handler becomes an HttpException carrying the status; a handler,
        // when present, runs even for failed responses.
        if (!result.isSuccess() && responseHandler == null) {
          environment.showError(R.string.error_action, new HttpException(result.getStatus(), "API Error"));
        }
        if (responseHandler != null) {
          environment.performAction(responseHandler);
        }
      }
    } catch (Exception e) {
      // Reached when building or performing the response handler throws.
      environment.showError(R.string.error_action, e);
      log.error(e);
    }
  }
}
