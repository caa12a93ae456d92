package demo.com.chess.smart.task;

import demo.com.chess.smart.IEsptouchListener;
import demo.com.chess.smart.IEsptouchResult;

import java.util.List;

/**
 * This {@code interface} represent one Esp device do Esp-Touch(smart config)
 * task including add one listener <br>
 * and <br>
 * invoke task to get execute result(a list of IEsptouchResult)
 */
public interface __IEsptouchTask {

	final boolean DEBUG = true;

	/**
	 * set the task's listener will be called when one more Esp device do smart
	 * config
	 * 
	 * @param listener
	 *            the {@link IEsptouchListener} instance
	 */
	void setEsptouchListener(IEsptouchListener listener);

	/**
	 * Interrupt the smart config task. It may <b>NOT</b> interrupt immediately.
	 */
	void interrupt();

	/**
	 * Execute the smart config task, return the first result from Esp device.
	 * It <b>MUST</b> be called on non-UI thread(if main thread freeze, it has
	 * no response to screen touch).
	 * 
	 * @return the first result from Esp device
	 * @throws RuntimeException
	 *             when execute on main thread
	 */
	IEsptouchResult executeForResult() throws RuntimeException;

	/**
	 * Execute the smart config task, return the list results from Esp device.
	 * Note that this task never stop until the {@link #interrupt()} been
	 * called.
	 * 
	 * It <b>MUST</b> be called on non-UI thread(if main thread freeze, it has
	 * no response to screen touch).
	 * 
	 * @param taskResultCount
	 *            the number of Esp devices you expected to do smart config(0
	 *            represent unlimited)
	 * @return the list results from Esp device
	 * @throws RuntimeException
	 *             when execute on main thread
	 */
	List<IEsptouchResult> executeForResults(int taskResultCount)
			throws RuntimeException;

	/**
	 * whether the task has been interrupted
	 * 
	 * @return whether the task has been interrupted
	 */
	boolean isCancelled();

}
