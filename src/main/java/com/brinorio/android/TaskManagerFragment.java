/*
 * Defers work until the fragment is resumed: runWhenReady runs a runnable at once when resumed,
 * otherwise queues it, and onResume drains the queue in order.
 */
package com.brinorio.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.LinkedList;
import java.util.List;

public class TaskManagerFragment extends Fragment implements FragmentAsyncTask.TaskManager {

	private List<Runnable> queue = new LinkedList<Runnable>();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();

		while (queue.size() > 0) {
			// Removing before running lets a task queue further work without disturbing the loop.
			Runnable task = queue.remove(0);
			task.run();
		}
	}

	@Override
	public void runWhenReady(Runnable runnable) {
		if (isResumed())
			runnable.run();
		else
			queue.add(runnable);
	}

}
