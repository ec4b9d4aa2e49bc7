/*
 * Models a web application as a mutable bean with an id, a display name, a description and three
 * ordered lists: servlets, servlet mappings and welcome-file lists. Items are appended through the
 * add methods and read back through getters that return the live lists, so callers can also edit
 * them directly. Only servlets can be looked up by id; the other two lists are just stored and
 * returned.
 */
package com.elvilix.machineconfig.core.models.xml;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WebApp {

    private String id;
    private java.lang.String displayName;
    private java.lang.String description;
    /**
     * The three lists are built in both constructors and have no setters, so they are never null;
     * being raw, they accept objects of any type.
     */
    private List servlets = null;
    private List servletMappings = null;
    private List welcomeFileLists = null;

    public WebApp(String new_id, String display_name, String description) {
        this.id = new_id;
        this.displayName = display_name;
        this.description = description;
        servlets = new ArrayList();
        servletMappings = new ArrayList();
        welcomeFileLists=new ArrayList();
    }

    /**
     * Only the lists are created; id, display name and description remain null until set.
     */
    public WebApp() {
        servlets = new ArrayList();
        servletMappings = new ArrayList();
        welcomeFileLists=new ArrayList();
    }

    /**
     * 新增一筆Servlet設定
     * @param servlet
     */
    public void addServlet(Servlet servlet) {
        servlets.add(servlet);
    }

    /**
     * 取得所有Servlet設定
     * @return
     */
    public List getServlets() {
        return servlets;
    }

    /**
     * 取得一筆唯一值的Servlet設定
     * @param id
     * @return
     */
    public Servlet getServlet(String id) {
        // Returns the first servlet whose id equals the argument, or null if none does; every
        // stored element must be a Servlet with a non-null id, or the cast or the equals call
        // throws.
        Iterator iter = this.getServlets().iterator();

        while (iter.hasNext()) {
            Servlet servlet = (Servlet) iter.next();
            if (servlet.getId().equals(id)) {
                return servlet;
            }
        }

        return null;
    }

    /**
     * 新增一筆Servlet mapping設定
     * @param servletMapping
     */
    public void addServletMapping(ServletMapping servletMapping) {
        servletMappings.add(servletMapping);
    }

    /**
     * 取得Servlet mapping設定
     * servletMapping是一個List，其中存放ServletMapping物件
     * @return
     */
    public List getServletMappings() {
        return servletMappings;
    }

    /**
     * 新增一筆WelcomeFileList設定
     * @param welcomeFileList
     */
    public void addWelcomeFileList(WelcomeFileList welcomeFileList)
    {
        welcomeFileLists.add(welcomeFileList);
    }

    /**
     * 取得WelcomeFileList設定
     * 其中存放WelcomeFileList物件
     * @return
     */
    public List getWelcomeFileLists()
    {
        return welcomeFileLists;
    }

    /**
     * 取得描述
     * @return
     */
    public java.lang.String getDescription() {
        return description;
    }

    /**
     * 設定描述
     * @param description
     */
    public void setDescription(java.lang.String description) {
        this.description = description;
    }

    /**
     * 取得顯示文字
     * @return
     */
    public java.lang.String getDisplayName() {
        return displayName;
    }

    /**
     * 設定顯示文字
     * @param display_name
     */
    public void setDisplayName(java.lang.String display_name) {
        this.displayName = display_name;
    }

    /**
     * 取得唯一ID值
     * @return
     */
    public String getId() {
        return id;
    }

    /**
     * 設定唯一ID值
     * @param id
     */
    public void setId(String id) {
        this.id = id;
    }
}
