package demo.com.chess.smart;

/**
 * This {@code interface} will be called when one more Esp device do smart
 * config.
 */
public interface IEsptouchListener {

	/**
	 * This will be called when one more Esp device do smart config.
	 *
	 * @param result
	 *            the {@link IEsptouchResult} instance
	 */
	void onEsptouchResultAdded(IEsptouchResult result);
}
