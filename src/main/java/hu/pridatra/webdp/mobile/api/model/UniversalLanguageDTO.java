/*
 * Holds one entry keyed by id within a moduleId, plus twelve String fields named by two-letter
 * codes, each with a plain getter and setter. There is no lookup from a code string to a field, so
 * code that needs the value for a given languageCode must call the matching getter itself, and
 * supporting another code needs a new field with its own accessor pair. AboutDTO keeps a list of
 * these as defaultUnivs.
 */
package hu.pridatra.webdp.mobile.api.model;

import java.io.Serializable;

public class UniversalLanguageDTO implements Serializable {

    /**
     * The id is a plain String with no default, and nothing here makes sure it is unique within a
     * module.
     */
    private String id;

    private String moduleId;
    /**
     * This field and the other eleven start null, so a reader cannot tell an absent value from one
     * set to null.
     */
    private String hu;
    private String en;
    private String de;
    private String ru;
    private String cz;
    private String hr;
    private String ro;
    private String sr;
    private String sl;
    private String sk;
    private String ua;
    private String bs;

    public String getModuleId() {
        return moduleId;
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    public String getHu() {
        return hu;
    }

    public void setHu(String hu) {
        this.hu = hu;
    }

    public String getEn() {
        return en;
    }

    public void setEn(String en) {
        this.en = en;
    }

    public String getDe() {
        return de;
    }

    public void setDe(String de) {
        this.de = de;
    }

    public String getRu() {
        return ru;
    }

    public void setRu(String ru) {
        this.ru = ru;
    }

    public String getCz() {
        return cz;
    }

    public void setCz(String cz) {
        this.cz = cz;
    }

    public String getHr() {
        return hr;
    }

    public void setHr(String hr) {
        this.hr = hr;
    }

    public String getRo() {
        return ro;
    }

    public void setRo(String ro) {
        this.ro = ro;
    }

    public String getSr() {
        return sr;
    }

    public void setSr(String sr) {
        this.sr = sr;
    }

    public String getSl() {
        return sl;
    }

    public void setSl(String sl) {
        this.sl = sl;
    }

    public String getSk() {
        return sk;
    }

    public void setSk(String sk) {
        this.sk = sk;
    }

    public String getUa() {
        return ua;
    }

    public void setUa(String ua) {
        this.ua = ua;
    }

    public String getBs() {
        return bs;
    }

    public void setBs(String bs) {
        this.bs = bs;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
