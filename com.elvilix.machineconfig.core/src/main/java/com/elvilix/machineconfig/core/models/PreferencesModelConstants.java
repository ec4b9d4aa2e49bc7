/*
 * NLS fills these strings from the resources bundle; ClientConfig matches the perl and java
 * version lines as prefixes when parsing version command output.
 */
package com.elvilix.machineconfig.core.models;

import org.eclipse.osgi.util.NLS;

public class PreferencesModelConstants extends NLS
{
  private static final String BUNDLE_NAME = "com.elvilix.machineconfig.core.models.resources"; //$NON-NLS-1$

  public static String kb_start_lax_file;
  public static String kb_stop_lax_file;
  public static String perl_version_line;
  public static String java_version_line;
  public static String run_system_cmd_error;

  static
  {
    // initialize resource bundle
    NLS.initializeMessages( BUNDLE_NAME, PreferencesModelConstants.class );
  }
}
