/*
 * Declares one method, ResolveWarPath, that supplies a path as a string.
 */
package cg.cz;

public interface IWarPathResolver {

	String ResolveWarPath();
}
