// Small working replacement for the async proxy helper, written for this project: interface
// calls ending in an Observer run on a background pool and report through the given executor.
package me.android.tools.reflect;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class Async {
	private static final ExecutorService sPool = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "Async");
			t.setDaemon(true);
			return t;
		}
	});
	private final Executor mExecutor;

	public interface Observer<T> {
		void onResult(T result);

		void onError(Throwable error);
	}

	public Async(Executor executor) {
		mExecutor = executor;
	}

	@SuppressWarnings("unchecked")
	public <T> T wrap(Class<T> iface, final T impl) {
		return (T) Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] { iface }, new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, final Method method, Object[] args) throws Throwable {
				method.setAccessible(true);
				int n = args == null ? 0 : args.length;
				if (n == 0 || !(args[n - 1] instanceof Observer)) {
					try {
						return method.invoke(impl, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				}
				final Observer<Object> observer = posting((Observer<Object>) args[n - 1]);
				final Object[] callArgs = args.clone();
				callArgs[n - 1] = observer;
				sPool.execute(new Runnable() {
					@Override
					public void run() {
						try {
							method.invoke(impl, callArgs);
						} catch (InvocationTargetException e) {
							observer.onError(e.getCause());
						} catch (Exception e) {
							observer.onError(e);
						}
					}
				});
				return null;
			}
		});
	}

	private Observer<Object> posting(final Observer<Object> target) {
		return new Observer<Object>() {
			@Override
			public void onResult(final Object result) {
				mExecutor.execute(new Runnable() {
					@Override
					public void run() {
						target.onResult(result);
					}
				});
			}

			@Override
			public void onError(final Throwable error) {
				mExecutor.execute(new Runnable() {
					@Override
					public void run() {
						target.onError(error);
					}
				});
			}
		};
	}
}
