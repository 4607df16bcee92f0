package access;

/**
 * Waits for the reply that another thread reports: cancel() when the awaited work has completed,
 * setState(code) when it failed (-4 an aborted transfer, -5 a refusal). A wait that hears neither
 * times out. A report is kept until a wait takes it, so one that comes before the wait is not lost.
 */
public class IdleWatchdog {
	static final int WAITING = 0;
	static final int CANCELLED = 1;
	static final int TIMED_OUT = -1;
	static final int IDLE_SECONDS = 120;
	private volatile int state = WAITING;
	private int result = WAITING;

	//waits up to the given seconds for a report
	public void startPolling(int seconds) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (state == WAITING && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(20);
			}
			catch (InterruptedException e) {
				break;
			}
		}
		result = state == WAITING ? TIMED_OUT : state;
		state = WAITING;
	}

	//waits for a report for as long as a transfer may stay idle
	public void pollLoop() {
		startPolling(IDLE_SECONDS);
	}

	public void cancel() {
		state = CANCELLED;
	}

	public void setState(int state) {
		this.state = state;
	}

	//the last wait ended with the work completed
	public boolean isDone() {
		return result == CANCELLED;
	}

	public boolean isTimedOut() {
		return result == TIMED_OUT;
	}

	//the last wait was cut short by cancel()
	public boolean isInterrupted() {
		return result == CANCELLED;
	}
}
