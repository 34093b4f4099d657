/*
 * Stand-in for CDT's managed-build IConfiguration, which no registry serves: a project's build
 * configuration. The plug-in calls none of its members.
 */
package org.eclipse.cdt.managedbuilder.core;

public interface IConfiguration {
}
