/*
 * Describes one servlet entry as a mutable bean that also owns an ordered list of InitParam
 * objects. Parameters enter through addInitParam, are found by id with getInitParam and dropped by
 * id with removeInitParam; both scans walk the list from the start and act on the first match.
 * getInitParams hands out the live list, so changes made through it are seen by the lookups.
 */
package com.elvilix.machineconfig.core.models.xml;

import java.util.ArrayList;
import java.util.Iterator;

public class Servlet {

    private String id;
    private java.lang.String servletName;
    private java.lang.String displayName;
    private java.lang.String description;
    private java.lang.String servletClass;
    private int loadOnStartup;
    /**
     * Raw list, created in both constructors so it is never null; lookups cast each element to
     * InitParam, so anything else placed in it causes a ClassCastException.
     */
    private ArrayList initParams = null;

    public Servlet(String new_id, String servlet_name, String display_name, String description, String servlet_class, int load_on_startup) {
        id = new_id;
        servletName = servlet_name;
        displayName = display_name;
        this.description = description;
        servletClass = servlet_class;
        loadOnStartup = load_on_startup;

        initParams = new ArrayList();
    }

    /**
     * Strings stay null and loadOnStartup stays 0 until the setters run.
     */
    public Servlet() {
        initParams = new ArrayList();
    }

    /**
     * 新增一筆初始化參數設定
     * @param initParam
     */
    public void addInitParam(InitParam initParam) {
        this.initParams.add(initParam);
    }

    /**
     * 取得所有初始化參數設定
     * @return
     */
    public ArrayList getInitParams() {
        return initParams;
    }

    /**
     * 取得一筆唯一值的初始化參數設定
     * @param id
     * @return
     */
    public InitParam getInitParam(String id) {
        // Linear scan where the first match wins; each stored parameter needs a non-null id, since
        // its getId() result is the receiver of equals, and an id that matches nothing returns
        // null.
        Iterator iterParams = this.getInitParams().iterator();

        while (iterParams.hasNext()) {
            InitParam initParam = (InitParam) iterParams.next();
            if (initParam.getId().equals(id)) {
                return initParam;
            }
        }

        return null;
    }

    /**
     * 根據唯一值來移除初始化參數設定
     * @param id
     */
    public void removeInitParam(String id) {
        ArrayList initParams = this.getInitParams();
        Iterator iterParams = initParams.iterator();

        // i tracks the position of the current element, e.g. ids a, b, c with argument b removes
        // index 1; only the first match goes, later duplicates stay.
        int i = 0;
        while (iterParams.hasNext()) {
            InitParam initParam = (InitParam) iterParams.next();
            if (initParam.getId().equals(id)) {
                initParams.remove(i);

                // Stopping here is required: advancing the iterator after the list was changed
                // through remove would throw ConcurrentModificationException.
                break;
            }
            i++;
        }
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

    /**
     * 取得開機時讀取順序
     * @return
     */
    public int getLoadOnStartup() {
        return loadOnStartup;
    }

    /**
     * 設定開機時讀取順序
     * @param load_on_startup
     */
    public void setLoadOnStartup(int load_on_startup) {
        this.loadOnStartup = load_on_startup;
    }

    /**
     * 取得Servlet類別
     * @return
     */
    public java.lang.String getServletClass() {
        return servletClass;
    }

    /**
     * 設定Servlet類別
     * @param servlet_class
     */
    public void setServletClass(java.lang.String servlet_class) {
        this.servletClass = servlet_class;
    }

    /**
     * 取得Servlet名稱
     * @return
     */
    public java.lang.String getServletName() {
        return servletName;
    }

    /**
     * 設定Servlet名稱
     * @param servlet_name
     */
    public void setServletName(java.lang.String servlet_name) {
        this.servletName = servlet_name;
    }
}
