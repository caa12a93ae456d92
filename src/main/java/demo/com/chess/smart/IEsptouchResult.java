package demo.com.chess.smart;

import java.net.InetAddress;

/**
 * getBssid is null on failure, and getInetAddress holds a valid value only when isSuc() returns
 * true.
 */
public interface IEsptouchResult {

	/**
	 * whether the smart config is success on one device
	 *
	 * @return whether the smart config is success on one device
	 */
	boolean isSuc();

	/**
	 * the <b>bssid</b> of the Esp device who do smart config on this time
	 *
	 * @return the <b>valid</b> bssid of the device who do smart config on this
	 *         time. If failed, it will be {@code null}
	 */
	String getBssid();

	/**
	 * the inet address which Esp device bind to
	 *
	 * @return the inet address which Esp device bind to, <b>valid</b> value
	 *         will just return when method {@link #isSuc} return true.
	 */
	InetAddress getInetAddress();

	/**
	 * whether the device has stop the task
	 *
	 * @return whether the device has stop the task
	 */
	boolean isCancelled();

}
