package com.brinorio.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.brinorio.Evaluable;
import com.brinorio.ExpressionWatcher;
import com.brinorio.android.widgets.Widget;
import com.brinorio.rhino.ApplicationInstance;
import com.brinorio.rhino.FunctionCall;

public interface WidgetEnvironment {

	/**
	 * Scope used for evaluating expressions within widgets.
	 */
	Evaluable getScope();
	
	FragmentActivity getActivity();
	
	ApplicationInstance getApplicationInstance();
	
	/**
	 * Reserves a request code for the widget so the activity result can be routed back to it.
	 */
	void claimRequestCode(Widget requester, int requestCode, Bundle transitionOptions);
	
	
	/**
	 * Runs the function immediately, unlike queueAction and queueOne.
	 */
	void performAction(FunctionCall function);
	
	
	/**
	 * Queue an action to occur after an indeterminate period of time. Use this
	 * if non-UI-modifying activities will occur, and you want to maximise UI 
	 * responsiveness
	 * @param function The function to call.
	 */
	void queueAction(FunctionCall function);
	
	/**
	 * Queue a single action to occur after an indeterminate period of time. Use this
	 * if non-UI-modifying activities will occur, and you want to maximise UI 
	 * responsiveness. Being given a name allows handling that will ignore all but the
	 * last of a set of rapidly-queued actions. For example, if we are altering a list of
	 * values when ticking a checkbox, we might want to queue UI access for the 
	 * textbox that shows the number, but do not need to update it for every single 
	 * change.
	 * @param function The function to call.
	 */
	void queueOne(String name, FunctionCall function);
	
	
	void nextTick();
	
	void startActivity(Widget requester, Intent intent, Bundle transitionOptions);

	/**
	 * Registers the watcher to be told about the given expression.
	 */
	void watch(String expression, ExpressionWatcher expressionWatcher);

    void toastValidation(String previousCaption);

    boolean showValidationErrors();

    void showError(int msgId, Throwable e);
}
