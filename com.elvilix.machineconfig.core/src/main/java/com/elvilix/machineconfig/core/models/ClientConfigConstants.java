package com.elvilix.machineconfig.core.models;

import java.util.Hashtable;

public class ClientConfigConstants
{
  /**
   * The name of the Unix shell script that getUnixShellScript looks for in installDir and then in
   * user.home.
   */
  public static String clientUnixShellScript = "setElvilixEnv.sh";

  /** The list of all of the environments available to users */
  static Hashtable ALLOWED_ENVS = new StaticAllowedEnvsHash();

  /**
	 * StaticAllowedEnvsHash is a convenience class built on Hashtable just to statically create the Hashtable data, invisible to other classes.
	 *
	 */
  final static class StaticAllowedEnvsHash extends Hashtable
  {
    private static final long serialVersionUID = 3629767189112893828L;

    private StaticAllowedEnvsHash()
    {
      super();
      put( "ELVILIX_HOME", "1" );
      put( "PERLLIB", "1" );
      put( "JAVA_HOME", "1" );
      put( "ELVILIX_SERVER", "1" );
      put( "LD_LIBRARY_PATH", "1" );
      put( "DYLD_LIBRARY_PATH", "1" );
      put( "SHLIB_PATH", "1" );
      put( "LIBPATH", "1" );
      put( "REFDIR", "1" );
    }
  }
}
