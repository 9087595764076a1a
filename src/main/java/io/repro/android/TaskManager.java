/*
 * Mirrors the app's activity tasks from lifecycle callbacks. Each Task keeps a stack of
 * TaskActivity entries under its Android task id. onStart pushes an entry and makes its task
 * current; onPause and onResume change the state of the newest entry for that activity; onStop
 * removes it and clears the current task once its stack is empty. getCurrentActivity answers with
 * the newest Resumed entry of the current task. The non-private entry points synchronize on the
 * class, guarding the shared list and the current-task field.
 */
package io.repro.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

class TaskManager {
    /**
     * A task leaves this list only in onStart, when the system no longer lists it; a task emptied
     * by onStop stays here.
     */
    private static final ArrayList<Task> tasks = new ArrayList<>();
    /**
     * Set only by onStart and cleared only by onStop, so it follows the task of the most recently
     * started activity.
     */
    private static Task currentTask;

    /**
     * Returns the last resumed activity of the current task, or null if there is none.
     */
    synchronized static Activity getCurrentActivity() {
        // Searching from the top of the stack means the most recently pushed Resumed entry wins.
        // Entries still Started or Paused are skipped, so this can return null even while the task
        // holds activities.
        if (currentTask == null) return null;

        TaskActivity taskActivity = findLast(currentTask.stack, new Predicate<TaskActivity>() {
            @Override
            public boolean test(TaskActivity element) {
                return element.state == TaskActivity.ActivityState.Resumed;
            }
        });
        return taskActivity != null ? taskActivity.activity : null;
    }

    synchronized private static Task findTask(final int taskId) {
        return findFirst(tasks, new Predicate<Task>() {
            @Override
            public boolean test(Task element) {
                return element.id == taskId;
            }
        });
    }

    /**
     * Asks ActivityManager for this app's tasks and matches them by id. A SecurityException is
     * printed and counted as not running, which makes onStart ignore the activity.
     */
    private static Boolean isTaskRunning(Activity activity) {
        final int taskId = activity.getTaskId();
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        try {
            return findFirst(am.getAppTasks(), new Predicate<ActivityManager.AppTask>() {
                @Override
                public boolean test(ActivityManager.AppTask e) {
                    return e.getTaskInfo().id == taskId;
                }
            }) != null;
        } catch (SecurityException e) {
            e.printStackTrace();
            return false;
        }
    }

    private interface Predicate<T> {
        boolean test(T t);
    }

    /**
     * Walks back from the end and returns the first match, or null; on a task stack the end is the
     * most recent push.
     */
    private static <T, L extends List<T>> T findLast(L collection, Predicate<T> p) {
        for (int i = collection.size() - 1; i >= 0; i--) {
            T value = collection.get(i);
            if (p.test(value)) return value;
        }
        return null;
    }

    private static <T, L extends List<T>> T findFirst(L collection, Predicate<T> p) {
        for (int i = 0; i < collection.size(); i++) {
            T value = collection.get(i);
            if (p.test(value)) return value;
        }
        return null;
    }

    synchronized static boolean hasRunningTask() {
        return currentTask != null && currentTask.getStackSize() != 0;
    }

    /**
     * Rejects a null activity and a task id of -1. If the system doesn't list the activity's task,
     * the matching Task is dropped and false is returned. Otherwise the task is created if new, or
     * reused even with an empty stack. The activity is pushed in the Started state and its task
     * becomes current, replacing any other current task.
     */
    synchronized static boolean onStart(Activity activity) {
        if (activity == null) return false;

        int taskId = activity.getTaskId();
        if (taskId == -1) return false;

        Task task = findTask(taskId);
        if (!isTaskRunning(activity)) {
            if (task != null) tasks.remove(task);
            SdkLogger.logVerbose("TaskManager: ignore " + activity.getLocalClassName() + " while starting");
            return false;
        }

        if (task == null) {
            task = new Task(taskId);
            tasks.add(task);
            SdkLogger.logVerbose("TaskManager: new task(" + task.id + ") found");
        } else if (task.getStackSize() == 0) {
            SdkLogger.logVerbose("TaskManager: found task(" + task.id + ") that has empty stack. " +
                    "this type of task might be associated with the other application.");
        }

        task.push(activity);

        SdkLogger.logVerbose("TaskManager: current running task id = " + task.id);
        currentTask = task;
        return true;
    }

    /**
     * An unknown task id is reported through ReproAssert, whereas an activity missing from a known
     * task's stack is ignored silently inside Task.pause. onResume and onStop follow the same
     * pattern.
     */
    synchronized static boolean onPause(Activity activity) {
        if (activity == null) {
            ReproAssert.fail("activity should not be null");
            return false;
        }

        int taskId = activity.getTaskId();
        if (taskId == -1) return false;

        Task task = findTask(taskId);
        if (task == null) {
            ReproAssert.fail("TaskManager: ignore " + activity.getLocalClassName() + " while pausing");
            return false;
        }

        task.pause(activity);
        return true;
    }

    synchronized static boolean onResume(Activity activity) {
        if (activity == null) {
            ReproAssert.fail("activity should not be null");
            return false;
        }

        int taskId = activity.getTaskId();
        if (taskId == -1) return false;

        Task task = findTask(taskId);
        if (task == null) {
            ReproAssert.fail("TaskManager: ignore " + activity.getLocalClassName() + " while resuming");
            return false;
        }

        // Only changes the state of an existing entry, so an activity resumed without a successful
        // onStart stays invisible to getCurrentActivity.
        task.resume(activity);
        return true;
    }

    synchronized static boolean onStop(Activity activity) {
        if (activity == null) {
            ReproAssert.fail("activity should not be null");
            return false;
        }

        int taskId = activity.getTaskId();
        if (taskId == -1) return false;

        Task task = findTask(taskId);
        if (task == null) {
            ReproAssert.fail("TaskManager: ignore " + activity.getLocalClassName() + " while stopping");
            return false;
        }

        task.remove(activity);

        // Only the current task is cleared; if some other task empties here, currentTask keeps the
        // task it already had.
        if (task.getStackSize() == 0 && currentTask == task) {
            SdkLogger.logVerbose("TaskManager: current running task id = (nothing)");
            currentTask = null;
        }
        return true;
    }

    private final static class Task {
        final int id;
        /**
         * Filled in onStart order. An activity started twice gets two entries, and pause, resume
         * and remove then act on the newer one.
         */
        private final Stack<TaskActivity> stack = new Stack<TaskActivity>();

        Task(int id) {
            this.id = id;
        }

        private TaskActivity findActivity(final Activity activity) {
            return findLast(stack, new Predicate<TaskActivity>() {
                @Override
                public boolean test(TaskActivity element) {
                    return element.activity.equals(activity);
                }
            });
        }

        int getStackSize() {
            return stack.size();
        }

        void pause(Activity activity) {
            TaskActivity taskActivity = findActivity(activity);
            if (taskActivity == null) return;
            SdkLogger.logVerbose("TaskManager.Task(" + id + "): pause " + activity.getLocalClassName());
            taskActivity.state = TaskActivity.ActivityState.Paused;
        }

        void push(Activity activity) {
            SdkLogger.logVerbose("TaskManager.Task(" + id + "): push " + activity.getLocalClassName() + " to stack");
            stack.push(new TaskActivity(activity));
        }

        void remove(Activity activity) {
            TaskActivity taskActivity = findActivity(activity);
            if (taskActivity == null) return;
            SdkLogger.logVerbose("TaskManager.Task(" + id + "): remove " + activity.getLocalClassName() + " from stack");
            // Stack.remove uses equals, which TaskActivity does not override, so it removes
            // exactly the entry found above and not an older duplicate.
            stack.remove(taskActivity);
        }

        void resume(Activity activity) {
            TaskActivity taskActivity = findActivity(activity);
            if (taskActivity == null) return;
            SdkLogger.logVerbose("TaskManager.Task(" + id + "): resume " + activity.getLocalClassName());
            taskActivity.state = TaskActivity.ActivityState.Resumed;
        }
    }

    private final static class TaskActivity {
        Activity activity;
        ActivityState state;

        /**
         * Every entry begins as Started; only resume sets Resumed, the state getCurrentActivity
         * looks for.
         */
        enum ActivityState { Started, Resumed, Paused }

        TaskActivity(Activity activity) {
            this.activity = activity;
            this.state = ActivityState.Started;
        }
    }
}
