/*
 * Callback that receives a tag, the sending object and parameters, and returns a result.
 */
package prilera;

public interface SigListener {
	public Object sendSig(String tag,Object sender,Object params);
}
