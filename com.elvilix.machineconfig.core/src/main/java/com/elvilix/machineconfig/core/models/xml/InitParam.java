/*
 * Holds one named string value plus an id as a mutable bean; fields are set either through the
 * three-argument constructor or the setters, and nothing is validated.
 */
package com.elvilix.machineconfig.core.models.xml;

public class InitParam {
    private String id;
    private java.lang.String paramName;
    private java.lang.String paramValue;

    public InitParam(String new_id, String new_name, String new_value) {
        id = new_id;
        paramName = new_name;
        paramValue = new_value;
    }

    /**
     * Leaves id, name and value null, so the id must be set before the object sits in a Servlet's
     * list, whose lookups call equals on each stored id.
     */
    public InitParam() {

    }

    /**
     * 取得初始化參數名稱
     * @return
     */
    public java.lang.String getParamName() {
        return paramName;
    }

    /**
     * 設定初始化參數名稱
     * @param name
     */
    public void setParamName(java.lang.String name) {
        this.paramName = name;
    }

    /**
     * 取得初始化參數值
     * @return
     */
    public java.lang.String getParamValue() {
        return paramValue;
    }

    /**
     * 設定初始化參數值
     * @param value
     */
    public void setParamValue(java.lang.String value) {
        this.paramValue = value;
    }

    /**
     * 取得ID值
     * @return
     */
    public String getId() {
        return id;
    }

    /**
     * 設定ID值
     * @param id
     */
    public void setId(String id) {
        this.id = id;
    }

}
