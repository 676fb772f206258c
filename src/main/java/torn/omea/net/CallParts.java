package torn.omea.net;

/**
 * The control messages said over a call beside the requests and answers.
 */
public enum CallParts {
	/**
	 * Asks the other end to push messages over this call from now on.
	 */
	SWITCH_TO_LISTENING,
	/**
	 * Answers the switch to listening and acknowledges each pushed message.
	 */
	CONFIRMATION,
	KEEP_ALIVE,
	SERVICE_CHANGE
}
