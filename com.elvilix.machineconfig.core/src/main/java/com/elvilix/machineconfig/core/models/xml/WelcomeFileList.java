/*
 * Stores one welcome-file string together with an id as a mutable bean; the no-argument
 * constructor leaves both null, and WebApp keeps these objects in its welcome-file list.
 */
package com.elvilix.machineconfig.core.models.xml;

public class WelcomeFileList {
    
    private String id;
    private String welcomeFile;

    public WelcomeFileList(String id, String welcomeFile) {
        this.id = id;
        this.welcomeFile = welcomeFile;
    }

    public WelcomeFileList() {

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getWelcomeFile() {
        return welcomeFile;
    }

    public void setWelcomeFile(String welcomeFile) {
        this.welcomeFile = welcomeFile;
    }

}
