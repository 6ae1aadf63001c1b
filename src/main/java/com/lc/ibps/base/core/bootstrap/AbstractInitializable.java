/*
 * Runs a subclass's initialize() after the application has started. It runs either at once on the
 * thread that publishes the event, once after a delay, or again and again at a fixed rate. The
 * delayed and fixed-rate runs happen on one daemon thread that all subclasses share. Each run goes
 * through run(), which catches and logs any Exception under getType(). destroy() cancels the
 * pending task of this instance when the bean is disposed.
 */
package com.lc.ibps.base.core.bootstrap;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.boot.context.event.ApplicationStartedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.core.Ordered;

/**
 * 启动初始化器。
 * <pre>
 * 应用上下文启动后（此时 DataSourceInitListener 已注册数据源），getDelay() >= 0 的初始化器bean
 * 按 getOrder() 顺序，在 getDelay() 秒后执行 initialize()；scheme 为 "scheduled" 时每 getPeriod() 秒再执行一次。
 * 一个初始化器失败只记录日志，不影响其他初始化器。
 * </pre>
 */
public abstract class AbstractInitializable implements ApplicationListener<ApplicationStartedEvent>, Ordered, DisposableBean {
	private static final Logger logger = LoggerFactory.getLogger(AbstractInitializable.class);

	/**
	 * 所有初始化器共用一个线程，延迟执行的任务按提交顺序（即 getOrder() 顺序）运行。
	 */
	private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor(runnable -> {
		Thread thread = new Thread(runnable, "initializable-bootstrap");
		// A daemon thread does not keep the JVM alive, so pending initializers never block
		// shutdown.
		thread.setDaemon(true);
		return thread;
	});

	/**
	 * The task this instance scheduled. It stays null when the work ran inline or was skipped, so
	 * destroy() has nothing to cancel in those cases.
	 */
	private ScheduledFuture<?> future;

	/**
	 * 初始化器类型
	 */
	public abstract String getType();

	/**
	 * 执行初始化
	 */
	public abstract void initialize();

	@Override
	public int getOrder() {
		return 0;
	}

	/**
	 * 延迟秒数，-1表示不由启动过程执行
	 */
	public long getDelay() {
		return 0L;
	}

	/**
	 * 执行方式：once 或 scheduled
	 */
	public String getScheme() {
		return "once";
	}

	/**
	 * scheduled 时的执行周期（秒）
	 */
	public long getPeriod() {
		return -1L;
	}

	@Override
	public void onApplicationEvent(ApplicationStartedEvent event) {
		long delay = getDelay();
		if (delay < 0) {
			return;
		}
		// A fixed-rate run needs both the "scheduled" scheme and a positive period. The default
		// period of -1 falls through to a single run, so "scheduled" with delay 5 runs once after
		// 5 seconds.
		if ("scheduled".equals(getScheme()) && getPeriod() > 0) {
			future = SCHEDULER.scheduleAtFixedRate(this::run, delay, getPeriod(), TimeUnit.SECONDS);
		} else if (delay > 0) {
			future = SCHEDULER.schedule(this::run, delay, TimeUnit.SECONDS);
		} else {
			// A delay of 0 runs synchronously inside the event callback, so a slow initializer
			// holds up the listener until it returns.
			run();
		}
	}

	private void run() {
		try {
			initialize();
		} catch (Exception e) {
			// Only Exception is caught. An Error escapes: on the inline path it propagates to the
			// event publisher, and on the scheduler it ends the scheduled task.
			logger.error("Failed to initialize {}", getType(), e);
		}
	}

	@Override
	public void destroy() {
		if (future != null) {
			// The argument false lets a run that is already in progress finish and only stops
			// future runs.
			future.cancel(false);
		}
	}
}
