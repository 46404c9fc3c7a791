package is.today.restaurants.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * ServiceExecutor is an Executor that runs tasks on a background thread,
 * but in the lifecycle of an Android Service (bound by this executor).
 */
public final class AndroidServiceExecutor implements Executor {
	public AndroidServiceExecutor(Context context) {
		_context = context;
	}

	@Override
	public synchronized void execute(final Runnable command) {
		// Once the service is bound, tasks go straight to it and are recorded in _runningTasks.
		if (_service != null) {
			_runningTasks.add(command);
			_service.execute(command);
		} else {
			// add the task to the queue and if we aren't already connecting to
			// the service then start now
			_queue.add(command);
			// _connecting keeps a second bindService from being requested while one is still
			// pending.
			if (!_connecting)
				connectToAndroidService();
		}
	}

	private synchronized void connectToAndroidService() {
		if (_service == null) {
			Intent serviceIntent = new Intent(_context, AndroidService.class);
			// The task has already been queued when this throws. _connecting stays false, so the
			// next execute tries to bind again.
			if (!_context.bindService(serviceIntent, _serviceConnection, Context.BIND_AUTO_CREATE))
				throw new IllegalStateException("Unable to bind to background service!");
			_connecting = true;
		}
	}

	public static final class AndroidService extends Service {
		public class Binder extends android.os.Binder {
			public AndroidService getService() {
				return AndroidService.this;
			}
		}

		@Override
		public IBinder onBind(final Intent arg0) {
			return _binder;
		}

		public void execute(Runnable runnable) {
			_executor.execute(runnable);
		}

		private Binder _binder = new Binder();
		private Executor _executor = Executors.newSingleThreadExecutor();
	}

	/**
	 * Our connection with the Android Service once it has been bound
	 */
	private ServiceConnection _serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			synchronized (AndroidServiceExecutor.this) {
				_service = ((AndroidService.Binder)binder).getService();
				_connecting = false;
				// The queued tasks go to the service in the order they came.
				for (Runnable command = _queue.poll(); command != null; command = _queue.poll())
					execute(command);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			synchronized (AndroidServiceExecutor.this) {
				_service = null;
			}
		}
	};
	/**
	 * FIFO container for Runnables that haven't been sent to
	 * the Android Service.
	 */
	private BlockingQueue<Runnable> _queue = new LinkedBlockingQueue<Runnable>();
	/**
	 * Wrapped Android Service to run tasks on
	 */
	private AndroidService _service;
	/**
	 * Context used to bind to the Android Service.
	 */
	private Context _context;
	/**
	 * Set if we are already waiting for the Service to bind and not to
	 * request a second binding.
	 */
	private boolean _connecting;
	/**
	 * Tasks that have been handed to the Android Service.
	 */
	private Set<Runnable> _runningTasks = new HashSet<Runnable>();
}
