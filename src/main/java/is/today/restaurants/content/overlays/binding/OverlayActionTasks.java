/*
 * Turns an overlay action model into a tree of Runnables and defines the runnable for each action
 * kind. createTaskForAction dispatches on the action's class: parallel and sequence groups build
 * their children recursively, sleeps wait, link actions open a URI on the UI thread, and other
 * actions are handed to a target overlay through IOverlayActionTarget.executeAction. Children of a
 * group get a blocking delegate, so each one holds its thread until the target reports done or
 * cancel, while a top-level action does not wait. Cancellation travels as a CancellationException,
 * raised on thread interruption or on a target's cancel, and group loops stop when it reaches
 * them.
 */
package is.today.restaurants.content.overlays.binding;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;

import is.today.restaurants.MainApplication;
import is.today.restaurants.R;
import is.today.restaurants.analytics.TrackerService;
import is.today.restaurants.analytics.UrlDestination;
import is.today.restaurants.content.overlays.IOverlayView;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.foliomodel.BaseOverlayAction;
import is.today.restaurants.foliomodel.OnEventOverlayBinding;
import is.today.restaurants.foliomodel.OpenLinkAction;
import is.today.restaurants.foliomodel.OverlayAction;
import is.today.restaurants.foliomodel.OverlayActionGroup;
import is.today.restaurants.foliomodel.SleepOverlayAction;
import is.today.restaurants.foliomodel.parser.OverlayType;
import is.today.restaurants.folioview.controller.NavigationController;
import is.today.restaurants.folioview.model.FolioViewModel;
import is.today.restaurants.utils.ExternalIntentHandler;
import is.today.restaurants.utils.FileUtils;
import is.today.restaurants.utils.UriUtils;
import is.today.restaurants.utils.concurrent.BackgroundExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.inject.Inject;

public class OverlayActionTasks {

	/**
	 * Adds waiting and a cancel query to the target's callbacks, so a task can block until the
	 * target finishes and then learn how it finished.
	 */
	private interface ActionTaskDelegate extends IOverlayActionTarget.ExecutionDelegate {
		public void await();
		public boolean isCanceled();
	}

	/**
	 * Used for actions inside a group. The latch has one count, so the first of done or cancel
	 * releases await and later calls do not change the latch, though a cancel after done still
	 * sets the flag.
	 */
	private static final class BlockingDelegate implements ActionTaskDelegate {

		private volatile boolean _canceled = false;
		private final CountDownLatch _flag = new CountDownLatch(1);

		@Override
		public void done() {
			_flag.countDown();
		}

		@Override
		public void await() {
			try {
				_flag.await();
			} catch (InterruptedException e) {
				// An interrupt, such as the scheduler cancelling the running future, becomes the
				// same exception a target cancel produces, so the enclosing group loop ends.
				throw new CancellationException();
			}
		}

		@Override
		public void cancel() {
			// The flag is set before the countdown, so a thread released from await already sees
			// the cancel.
			synchronized (this) {
				_canceled = true;
				_flag.countDown();
			}
		}

		@Override
		public synchronized boolean isCanceled() {
			return _canceled;
		}
	}

	/**
	 * Used for a top-level action: await returns at once and it never reports a cancel, so the
	 * task ends as soon as executeAction returns, whatever the target does later.
	 */
	private static final class NonBlockingDelegate implements ActionTaskDelegate {

		@Override
		public void done() { }

		@Override
		public void await() { }

		@Override
		public void cancel() {
		}

		@Override
		public boolean isCanceled() {
			return false;
		}
	}

	/**
	 * Creates a tree of runnables that will perform the given action and all its potential subactions.
	 */
	private static Runnable internalCreateTaskForAction(BaseOverlayAction action, IOverlayView sender, String senderId, OnEventOverlayBinding.Type event, OverlayBindingActionService bindingService, boolean forGroup) {
		Runnable task = null;
		if (action instanceof OverlayActionGroup) {
			OverlayActionGroup group = (OverlayActionGroup) action;
			if (group.type == OverlayActionGroup.Type.PARALLEL) {
				// A parallel group with exactly one action and a loop count of one collapses into
				// that action's own task, keeping the forGroup flag.
				if (group.actions != null && group.actions.size() == 1 && group.loopCount == 1) {
					return internalCreateTaskForAction(group.actions.get(0), sender, senderId, event, bindingService, forGroup);
				} else {
					task = new ParallelActionTask(group, sender, senderId, event, bindingService);
				}
			} else if (group.type == OverlayActionGroup.Type.SEQUENCE) {
				// A group whose type is neither PARALLEL nor SEQUENCE leaves task null and is
				// logged below.
				task = new SequenceActionTask(group, sender, senderId, event, bindingService);
			}

		} else if (action instanceof SleepOverlayAction) {
			SleepOverlayAction sleep = (SleepOverlayAction) action;
			// loopCount multiplies the duration into one sleep; for example, 250 ms with loopCount
			// 4 sleeps 1000 ms, and a loopCount of 0 or below counts as 1.
			int timeToSleep = sleep.timeInMs * (sleep.loopCount > 0 ? sleep.loopCount : 1);
			task = new SleepActionTask(timeToSleep);

		} else if (action instanceof OpenLinkAction) {
			// Tested before the general OverlayAction branch, so a link action that also matched
			// that branch would still become a link task; it takes the sender id, not the sender
			// view.
			task = new OpenLinkActionTask((OpenLinkAction) action, senderId);
		} else if (action instanceof OverlayAction) {
			// forGroup decides whether this task waits for the target to finish.
			task = new SimpleActionTask((OverlayAction) action, sender, event, bindingService, forGroup);
		}
		// Null is returned for an unsupported or null action, and the group constructors skip such
		// children.
		if (task == null) {
			DpsLog.d(DpsLogCategory.OVERLAYS, "Asked to create unsupported action %s", action != null ? action.getClass().getName() : "null");
		}
		return task;
	}

	/**
	 * Creates a runnable that will perform the given action. It supports action groups and will
	 * expand the whole group before returning.
	 */
	public static Runnable createTaskForAction(BaseOverlayAction action, IOverlayView sender, String senderId, OnEventOverlayBinding.Type event, OverlayBindingActionService bindingService) {
		// Starts with forGroup false, so a top-level action does not block, and a collapsed
		// one-action parallel group keeps that.
		return internalCreateTaskForAction(action, sender, senderId, event, bindingService, false);
	}
	
	private static class SimpleActionTask implements Runnable {
		
		private final OverlayBindingActionService _bindingService;
		private final OverlayAction _action;
		private final IOverlayView _sender;
		private final boolean _forGroup;
		private final OnEventOverlayBinding.Type _event;
		
		SimpleActionTask(OverlayAction action, IOverlayView sender, OnEventOverlayBinding.Type event, OverlayBindingActionService bindingService, boolean forGroup) {
			_bindingService = bindingService;
			_action = action;
			_sender = sender;
			_forGroup = forGroup;
			_event = event;
		}

		@Override
		public void run() {
			IOverlayActionTarget target = resolveTarget();
			if (target != null) {
				invokeActionOnTarget(target);
			}
		}

		private void invokeActionOnTarget(IOverlayActionTarget target) {
			ActionTaskDelegate delegate;
			// Inside a group the thread waits here until the target calls done or cancel, which is
			// what lets a sequence run its steps one after another.
			if (_forGroup) {
				delegate = new BlockingDelegate();
			} else {
				delegate = new NonBlockingDelegate();
			}
			target.executeAction(_action, delegate, _event);
			delegate.await();
			// A cancel from the target becomes a CancellationException, which stops the enclosing
			// sequence or ends this child's future inside a parallel group.
			if (delegate.isCanceled()) {
				throw new CancellationException();
			}
		}

		/**
		 * With an article and a target id, the overlay is looked up by id, and a found view that
		 * is not an IOverlayActionTarget yields null with no fallback to the sender. Without them,
		 * the sender itself is used if it implements the interface. A null target makes run do
		 * nothing.
		 */
		private IOverlayActionTarget resolveTarget() {
			IOverlayActionTarget target = null;
			if (_sender.getArticle() != null && _action.target != null) {
				View view = _bindingService.getOverlayById(_sender.getArticle(), _action.target);
				if (view instanceof IOverlayActionTarget) {
					target = (IOverlayActionTarget) view;
				}
			} else if (_sender instanceof IOverlayActionTarget) {
				target = (IOverlayActionTarget) _sender;
			}
			return target;
		}
	}

	private static class SleepActionTask implements Runnable {

		private int _timeInMs;

        SleepActionTask(int timeInMs) {
			_timeInMs = timeInMs;
		}

		@Override
		public void run() {
			try {
				Thread.sleep(_timeInMs);
			} catch (InterruptedException e) {
				throw new CancellationException();
			}
		}
	}
	
	private static class SequenceActionTask implements Runnable {
		
		private final OverlayActionGroup _group;
		private final List<Runnable> _tasks = new ArrayList<Runnable>();
		
		SequenceActionTask(OverlayActionGroup group, IOverlayView sender, String senderId, OnEventOverlayBinding.Type event, OverlayBindingActionService bindingService) {
			_group = group;
			// Children are built once, with forGroup true, so each child blocks until its target
			// finishes.
			for (BaseOverlayAction action : _group.actions) {
				Runnable innerTask = internalCreateTaskForAction(action, sender, senderId, event, bindingService, true);
				if (innerTask != null) {
					_tasks.add(innerTask);
				}
			}
		}

		@Override
		public void run() {
			if (!_tasks.isEmpty()) {
				try {
					// A negative loopCount repeats until a CancellationException escapes a child;
					// zero runs nothing; 3 runs the whole list three times.
					if (_group.loopCount < 0) { // loop infinitely
						while (true) {
							runActions();
						}
					}
					for (int i = _group.loopCount; i > 0; i--) {
						runActions();
					}
				} catch (CancellationException e) {
					// Fall through and end the method
				}
			}
			DpsLog.d(DpsLogCategory.OVERLAYS, "Finished with sequence action %s", _group.toString());
		}

		/**
		 * Runs the children one after another on this thread; a CancellationException from any
		 * child skips the rest and ends all loops.
		 */
		private void runActions() throws CancellationException {
			for (Runnable action : _tasks) {
				action.run();
			}
		}
	}

	/**
	 * Children run side by side on the background executor; each iteration waits for all of them.
	 * An interrupt (a cancel) cancels the children and ends every loop.
	 */
	public static class ParallelActionTask implements Runnable {
		@Inject
		BackgroundExecutor _backgroundExecutor;

		private final OverlayActionGroup _group;
		private final List<Runnable> _tasks = new ArrayList<Runnable>();

		ParallelActionTask(OverlayActionGroup group, IOverlayView sender, String senderId, OnEventOverlayBinding.Type event, OverlayBindingActionService bindingService) {
			// Injection happens in the constructor because runActions needs the executor; the
			// children are created next, with forGroup true.
			MainApplication.getApplication().getApplicationGraph().inject(this);
			_group = group;
			for (BaseOverlayAction action : _group.actions) {
				Runnable innerTask = internalCreateTaskForAction(action, sender, senderId, event, bindingService, true);
				if (innerTask != null) {
					_tasks.add(innerTask);
				}
			}
		}

		@Override
		public void run() {
			if (!_tasks.isEmpty()) {
				try {
					if (_group.loopCount < 0) { // loop infinitely
						while (true) {
							runActions();
						}
					}
					for (int i = _group.loopCount; i > 0; i--) {
						runActions();
					}
				} catch (CancellationException e) {
					// Fall through and end the method
				}
			}
			DpsLog.d(DpsLogCategory.OVERLAYS, "Finished with parallel action %s", _group.toString());
		}

		private void runActions() throws CancellationException {
			// Fresh FutureTasks are made each iteration, because a FutureTask runs its body only
			// once.
			List<FutureTask<Void>> children = new ArrayList<FutureTask<Void>>();
			for (final Runnable task : _tasks) {
				FutureTask<Void> child = new FutureTask<Void>(task, null);
				children.add(child);
				_backgroundExecutor.execute(child);
			}
			try {
				for (FutureTask<Void> child : children) {
					try {
						// Each child is awaited in turn, so an iteration ends only when its
						// slowest child does.
						child.get();
					} catch (ExecutionException e) {
						// A child that failed or was cancelled by its target ends alone.
					}
				}
			} catch (InterruptedException e) {
				// An interrupt while waiting cancels every child of this iteration with interrupt
				// set, which wakes blocked or sleeping children, and then stops all loops.
				for (FutureTask<Void> child : children) {
					child.cancel(true);
				}
				throw new CancellationException();
			}
		}
	}

	public static class OpenLinkActionTask implements Runnable {
		@Inject
		NavigationController _navigationController;
		@Inject
		TrackerService _trackerService;
		@Inject
		ExternalIntentHandler _externalIntentHandler;
		@Inject
		FileUtils _fileUtils;
		@Inject
		FolioViewModel _folioViewModel;

		private final Uri _uri;
		private final boolean _requestConfirmation;
		private final boolean _openInApp;
		private final String _overlayId;

		/**
		 * Values are copied from the action before injection; the injected fields are only read in
		 * run.
		 */
		OpenLinkActionTask(OpenLinkAction action, String overlayId) {
			_uri = action.uri;
			_requestConfirmation = action.requestConfirmation;
			_openInApp = action.openInApp;
			_overlayId = overlayId;
			MainApplication.getApplication().getApplicationGraph().inject(this);
		}

		@Override
		public void run() {
			// Without an activity there is nothing to host the dialog or the navigation, so the
			// link is dropped.
			Activity activity = MainApplication.getCurrentActivity();
			if (activity == null) {
				DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open link because the currentActivity is null");
				return;
			}
			// The rest is posted to the UI thread because dialogs and navigation touch views; run
			// returns immediately, so a sequence does not wait for the link to open.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String urlScheme = _uri.getScheme();
					// A URI without a scheme is treated as a resource path and resolved against
					// the current folio's root.
					if (urlScheme == null) {
						_fileUtils.handleAbsoluteHtmlResourcesLink(_uri.toString(), _folioViewModel.getCurrentFolio().getRoot());
						return;
					}
					// Schemes compare case-insensitively, so NAVTO and navto take the same branch.
					if (urlScheme.equalsIgnoreCase("navto")) {
						_trackerService.trackFolioOverlayStartedAtCurrentPosition(_overlayId, OverlayType.HYPERLINK);
						_navigationController.handleNavToUri(_uri);
					} else if (urlScheme.equalsIgnoreCase("goto")) {
						_trackerService.trackFolioOverlayStartedAtCurrentPosition(_overlayId, OverlayType.HYPERLINK);
						_navigationController.handleGoToUri(_uri);
					} else {
						_trackerService.trackFolioOverlayStartedAtCurrentPosition(_overlayId, OverlayType.HYPERLINK);
						// Every other link is recorded as a hyperlink overlay start, and only http
						// URIs are also counted as URL clicks.
						if (UriUtils.isHttpUri(_uri)) {
							_trackerService.trackURLClicks(_uri.toString(), UrlDestination.IN_DEVICE_BROWSER, _overlayId, OverlayType.HYPERLINK);
						}
						// only show the external link dialog for external links and only if the overlay is set to insist on confirmation
						if (!_openInApp && _requestConfirmation) {
							// Fetched again because the activity may have changed between posting
							// and this runnable's turn on the UI thread.
							Activity currentActivity = MainApplication.getCurrentActivity();
							if (currentActivity != null) {
								AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
								builder.setTitle(R.string.external_link_dialog_title);
								builder.setMessage(R.string.external_link_dialog_body);
								builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										openUri();
									}
								});
								// A null listener only dismisses the dialog, so cancelling opens
								// nothing.
								builder.setNegativeButton(R.string.cancel, null);
								builder.create().show();
							} else {
								DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show external link dialog because the currentActivity is null");
							}
						} else {
							openUri();
						}
					}
				}
			});
		}
		/**
		 * Shared by the dialog's OK button and the no-confirmation path; _openInApp tells the
		 * navigation controller where to open the link.
		 */
		private void openUri() {
			_navigationController.handleHttpUri(_uri, _openInApp);
		}
	}
}
