package com.elvilix.machineconfig.core.models.xml;

/**
 * One servlet-mapping entry of a WebApp (servlet name and url pattern); the no-arg constructor
 * leaves all fields null.
 */
public class ServletMapping {

    private String id;
    private String servletName;
    private String urlPattern;

    /**
     * Values are stored as given; nothing checks that servletName matches a Servlet in the WebApp.
     */
    public ServletMapping(String id, String servletName, String urlPattern) {
        this.id = id;
        this.servletName = servletName;
        this.urlPattern = urlPattern;
    }

    public ServletMapping() {

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getServletName() {
        return servletName;
    }

    /**
     * This name is the only link to a Servlet, so renaming either side breaks the match.
     */
    public void setServletName(String servletName) {
        this.servletName = servletName;
    }

    public String getUrlPattern() {
        return urlPattern;
    }

    public void setUrlPattern(String urlPattern) {
        this.urlPattern = urlPattern;
    }

}
