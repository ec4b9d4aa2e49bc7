/*
 * Checks that the KB Server data connector can return one kind of data, chosen by the dataType
 * given to the constructor. performTest marks the test running and calls retrieveData. It then
 * records PASSED or FAILED and, on failure, hands errorOutput to setFailDetails. retrieveData asks
 * the session's DataManager for workflows, build services, dependency directories or groups, and
 * treats a usable answer as a pass.
 */
package com.elvilix.machineconfig.ui.tests;

import com.elvilix.core.DataManager;
import com.elvilix.core.SessionManager;
import com.elvilix.core.exceptions.DataException;
import com.elvilix.generated.Group;
import com.elvilix.generated.TaskList;

import java.util.Hashtable;

/**
 * This test will attempt to make a connection to the KB Server using the data connector.
 * Depending on the data type specified in the constructor, the connection test will
 * attempt to retrieve certain KB Server data.
 */
public class TestKBSDataRetrieve extends AbstractTest {

  /**
   * Codes for the constructor's dataType argument; each one selects one case in retrieveData.
   */
  public static final int WORKFLOWS = 1;
  public static final int BUILD_SERVICES = 2;
  public static final int DEP_DIRS = 3;
  public static final int GROUPS = 4;

  int dataType;
  String errorOutput;

  public TestKBSDataRetrieve(String name, String failInstructions, int dataType) {
    super(name, failInstructions);
    this.dataType = dataType;
  }

  public boolean performTest() {
    this.setStatus(RUNNING);
    boolean passed = retrieveData();
    this.setStatus( ( (passed)?PASSED:FAILED) );
    if (!passed) {
      this.setFailDetails(this.errorOutput);
    }
    return passed;
  }


  private boolean retrieveData() {
    DataManager dm = SessionManager.getSession().getDataManager();
    // Declared outside the try so the catch block can name which data type failed.
    String dataTypeStr = "";
    try {
      switch (this.dataType) {
        case WORKFLOWS: {
          dataTypeStr = "Workflow";
          TaskList[] jobs = dm.getPublicJobs(true);
          // Only null fails here, so an empty array of jobs still passes; the two Hashtable cases
          // also require at least one entry.
          if (jobs == null) {
            return false;
          }
          return true;
        }
        case BUILD_SERVICES: {
          dataTypeStr = "Build Service";
          Hashtable bsHash = dm.getOSandBuildType(true);
          if ( (bsHash == null) || (bsHash.size() <= 0)) {
            return false;
          }
          return true;
        }
        case DEP_DIRS: {
          dataTypeStr = "Dependency Directory";
          Hashtable ddHash = dm.getProjectAndSearchPaths(true);
          if ( (ddHash == null) || (ddHash.size() <= 0)) {
            return false;
          }
          return true;
        }
        case GROUPS: {
          dataTypeStr = "Group";
          Group[] groups = dm.getGroups(true);
          if (groups == null) {
            return false;
          }
          return true;
        }
      }
    }
    catch (DataException de) {
      // errorOutput is set only here. A null or empty result, or a dataType that matches no case,
      // reaches the final return false with errorOutput unchanged.
      errorOutput = "Failed to retrieve the " + dataTypeStr + " data from the " +
          "Knowledge Base Server: " + de.getMessage();
    }
    return false;
  }
}
