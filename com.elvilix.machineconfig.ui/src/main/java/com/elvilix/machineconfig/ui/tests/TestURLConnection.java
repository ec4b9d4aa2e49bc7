/*
 * Passes when the body read from a configured URL contains an expected substring. performTest runs
 * testUrl, sets PASSED or FAILED status from its result, and on failure passes errorOutput as the
 * fail details. testUrl rejects an empty URL, reads every response line into output and searches
 * it for expectedString. A malformed URL or an I/O error becomes a failure message.
 */
package com.elvilix.machineconfig.ui.tests;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * This test tries to connect to a URL and then will read the output.
 */
public class TestURLConnection
    extends AbstractTest {

  String urlStr;
  String expectedString;
  String output;
  String errorOutput;
  public TestURLConnection(String name, String failInstructions, String url,
                           String expectedString) {
    super(name, failInstructions);
    this.urlStr = url;
    this.expectedString = expectedString;
  }

  public boolean performTest() {
    this.setStatus(RUNNING);
    boolean passed = testUrl();
    this.setStatus( ( (passed)?PASSED:FAILED) );
    if (!passed) {
      this.setFailDetails(this.errorOutput);
    }
    return passed;
  }


  private boolean testUrl() {
    boolean success = false;
    // Reset so a rerun does not search text left over from an earlier call.
    this.output = "";
    if ( (this.urlStr == null) || (this.urlStr.equals("")) ) {
      this.errorOutput = "Invalid test URL is empty.";
      return false;
    }
    try {
      URL url = new URL(this.urlStr);
      URLConnection conn = url.openConnection();
      conn.setDoOutput(true);

      String response;
      try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.
          getInputStream()))) {
        while ( (response = in.readLine()) != null) {
          // Each line is rejoined with a newline, so an expected string that spans lines must use
          // \n between its parts.
          this.output += response + "\n";
        }
      }
      // Plain substring search. For output "status ok\n" and expected "ok", indexOf returns 7 and
      // the test passes.
      if (this.output.indexOf(this.expectedString) >= 0) {
        success = true;
      }
      else {
        this.errorOutput = "URL connection was successful. However, the expected content, " +
            "\"" + this.expectedString +  "\", was not found in the return value.";
        success = false;
      }

    }
    catch (MalformedURLException ex) {
      this.errorOutput = "Failed to connect to URL: " + this.urlStr +
          ". Caught MalformedURLException:" + ex.getMessage();
    }
    catch (IOException ex) {
      this.errorOutput = "Failed to connect to URL: " + this.urlStr +
          ". Caught IOException: " + ex.getMessage();
    }
    return success;
  }

}
