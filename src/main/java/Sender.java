/**
 * One end of a Netfitti connection that image data can be streamed through.
 */
public interface Sender {
	/**
	 * The streaming threads ignore the result and send each line in order.
	 */
	public boolean sendInBackground(String s);
}
