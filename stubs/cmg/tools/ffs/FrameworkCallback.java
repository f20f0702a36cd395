/*
 * Stand-in for the host framework's callback, through which a plug-in hands back a result that
 * completes after exec has returned.
 */
package cmg.tools.ffs;

import cmg.tools.ffs.engine.result.Result;

public interface FrameworkCallback {
	void callback(Result result);
}
