/*
 * Declares reads of two licence settings and an action that sets the demo licence; each may throw
 * SQLException.
 */
package cg.cz.container;

import java.sql.SQLException;

public interface ILicenceResolver {

	String getDisableNevilMeddiLicenceCheck() throws SQLException;

	String getLicenceDemoDate() throws SQLException;

	void setLicenceDemo() throws SQLException;
}
