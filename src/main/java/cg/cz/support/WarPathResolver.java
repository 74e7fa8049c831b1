/*
 * Stores a war path supplied from outside and returns it; the value is null until setWarPath is
 * called.
 */
package cg.cz.support;

import cg.cz.IWarPathResolver;

public class WarPathResolver implements IWarPathResolver {

	private String warPath;

	public void setWarPath(String warPath) {
		this.warPath = warPath;
	}

	@Override
	public String ResolveWarPath() {
		return warPath;
	}

}
