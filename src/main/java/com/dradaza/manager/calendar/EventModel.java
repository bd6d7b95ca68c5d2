/*
 * Holds one calendar event as plain mutable fields: the date, start and end time, title, an image
 * id, and a long set of audit and style details. Almost all of these are kept as strings. No value
 * is parsed or checked, so everything passes through exactly as given, nulls included. The short
 * constructor fills only the event basics. The long constructor fills everything except the image
 * id, which stays -1 until setImage changes it.
 */
package com.dradaza.manager.calendar;

public class EventModel {

    /**
     * Each field is a private slot with a public getter and setter and no derived state. The date
     * and times are strings whose format is decided by whoever builds the model.
     */
    private String sEventDate;
    private String sEventStartTime;
    private String sEventEndTime;
    private String sEventTitle;
    /**
     * Starts at -1 under both constructors, so getImage returns -1 until setImage is called.
     */
    private int iImageId = -1;
    private String sAuditResult;
    private String sAuditCode;
    private String sSampleSize;
    private String sAuditStageText;
    private String sBrand;
    private String sVendor;
    private String sPos;
    private String sSeason;
    private String sStyle;
    /**
     * Kept as text, so a quantity such as "1200" is never converted to a number here.
     */
    private String sOrderQty;
    private String sStyleDetails;
    private String sEtdRequired;
    private String sAQL;
    private String sAuditStage;
    private String sReportId;
    private String sColor;
    private String sSizeSpecs;
    /**
     * The only numeric audit field; it stays 0 when the short constructor is used.
     */
    private int iDefectsAllowed;
    private String sLogo;
    private String sStyleComments;
    private String sAuditDate;
    private String sAuditStatus;
    private String sDeviceId;

    /**
     * Sets only the date, times and title; every audit field stays null and iDefectsAllowed stays
     * 0, while the image id is reset to -1.
     */
    public EventModel(String strDate, String strStartTime, String strEndTime, String strName, int resource) {
        this.sEventDate = strDate;
        this.sEventStartTime = strStartTime;
        this.sEventEndTime = strEndTime;
        this.sEventTitle = strName;
        iImageId = -1;
    }

    /**
     * Copies each argument into its field, with strName becoming sEventTitle. iImageId is not a
     * parameter, so it keeps its initializer value of -1.
     */
    public EventModel(String strDate, String strStartTime, String strEndTime, String strName, String sAuditResult, String sAuditCode, String sSampleSize, String sAuditStageText, String sBrand, String sVendor, String sPos,
                      String sSeason, String sStyle, String sOrderQty, String sStyleDetails, String sEtdRequired, String sAQL, String sAuditStage, String sReportId, String sColor, String sSizeSpecs, int iDefectsAllowed,
                      String sLogo, String sStyleComments, String sAuditDate, String sAuditStatus, String sDeviceId) {
        this.sEventDate = strDate;
        this.sEventStartTime = strStartTime;
        this.sEventEndTime = strEndTime;
        this.sEventTitle = strName;
        this.sAuditResult = sAuditResult;
        this.sAuditCode = sAuditCode;
        this.sSampleSize = sSampleSize;
        this.sAuditStageText = sAuditStageText;
        this.sBrand = sBrand;
        this.sVendor = sVendor;
        this.sPos = sPos;
        this.sSeason = sSeason;
        this.sStyle = sStyle;
        this.sOrderQty = sOrderQty;
        this.sStyleDetails = sStyleDetails;
        this.sEtdRequired = sEtdRequired;
        this.sAQL = sAQL;
        this.sAuditStage = sAuditStage;
        this.sReportId = sReportId;
        this.sColor = sColor;
        this.sSizeSpecs = sSizeSpecs;
        this.iDefectsAllowed = iDefectsAllowed;
        this.sLogo = sLogo;
        this.sStyleComments = sStyleComments;
        this.sAuditDate = sAuditDate;
        this.sAuditStatus = sAuditStatus;
        this.sDeviceId = sDeviceId;
    }

    public String getsAuditDate() {
        return sAuditDate;
    }

    public void setsAuditDate(String sAuditDate) {
        this.sAuditDate = sAuditDate;
    }

    public String getsSampleSize() {
        return sSampleSize;
    }

    public void setsSampleSize(String sSampleSize) {
        this.sSampleSize = sSampleSize;
    }

    public String getsAuditStageText() {
        return sAuditStageText;
    }

    public void setsAuditStageText(String sAuditStageText) {
        this.sAuditStageText = sAuditStageText;
    }

    public String getsBrand() {
        return sBrand;
    }

    public void setsBrand(String sBrand) {
        this.sBrand = sBrand;
    }

    public String getsVendor() {
        return sVendor;
    }

    public void setsVendor(String sVendor) {
        this.sVendor = sVendor;
    }

    public String getsPos() {
        return sPos;
    }

    public void setsPos(String sPos) {
        this.sPos = sPos;
    }

    public String getsSeason() {
        return sSeason;
    }

    public void setsSeason(String sSeason) {
        this.sSeason = sSeason;
    }

    public String getsStyle() {
        return sStyle;
    }

    public void setsStyle(String sStyle) {
        this.sStyle = sStyle;
    }

    public String getsOrderQty() {
        return sOrderQty;
    }

    public void setsOrderQty(String sOrderQty) {
        this.sOrderQty = sOrderQty;
    }

    /**
     * Unlike its neighbours, this pair drops the s prefix: getStyleDetails, not getsStyleDetails,
     * reads sStyleDetails.
     */
    public String getStyleDetails() {
        return sStyleDetails;
    }

    public void setStyleDetails(String sStyleDetails) {
        this.sStyleDetails = sStyleDetails;
    }

    public String getsEtdRequired() {
        return sEtdRequired;
    }

    public void setsEtdRequired(String sEtdRequired) {
        this.sEtdRequired = sEtdRequired;
    }

    public String getsAQL() {
        return sAQL;
    }

    public void setsAQL(String sAQL) {
        this.sAQL = sAQL;
    }

    public String getsAuditStage() {
        return sAuditStage;
    }

    public void setsAuditStage(String sAuditStage) {
        this.sAuditStage = sAuditStage;
    }

    public String getsReportId() {
        return sReportId;
    }

    public void setsReportId(String sReportId) {
        this.sReportId = sReportId;
    }

    public String getsColor() {
        return sColor;
    }

    public void setsColor(String sColor) {
        this.sColor = sColor;
    }

    public String getsSizeSpecs() {
        return sSizeSpecs;
    }

    public void setsSizeSpecs(String sSizeSpecs) {
        this.sSizeSpecs = sSizeSpecs;
    }

    /**
     * Returned as an int, unlike sSampleSize and sOrderQty, which callers receive as strings.
     */
    public int getiDefectsAllowed() {
        return iDefectsAllowed;
    }

    public void setiDefectsAllowed(int iDefectsAllowed) {
        this.iDefectsAllowed = iDefectsAllowed;
    }

    public String getsLogo() {
        return sLogo;
    }

    public void setsLogo(String sLogo) {
        this.sLogo = sLogo;
    }

    public String getsStyleComments() {
        return sStyleComments;
    }

    public void setsStyleComments(String sStyleComments) {
        this.sStyleComments = sStyleComments;
    }

    public String getsAuditCode() {
        return sAuditCode;
    }

    public void setsAuditCode(String sAuditCode) {
        this.sAuditCode = sAuditCode;
    }

    /**
     * Reads sAuditResult; like the status, device id and str-named accessors below, it has no s
     * prefix.
     */
    public String getAuditResult() {
        return sAuditResult;
    }

    public void setAuditResult(String sAuditResult) {
        this.sAuditResult = sAuditResult;
    }

    /**
     * The str-named accessors map to the event fields: StrDate to sEventDate, StrStartTime and
     * StrEndTime to the two times, and StrName to sEventTitle.
     */
    public String getStrDate() {
        return sEventDate;
    }

    public void setStrDate(String strDate) {
        this.sEventDate = strDate;
    }

    public String getStrStartTime() {
        return sEventStartTime;
    }

    public void setStrStartTime(String strStartTime) {
        this.sEventStartTime = strStartTime;
    }

    public String getStrEndTime() {
        return sEventEndTime;
    }

    public void setStrEndTime(String strEndTime) {
        this.sEventEndTime = strEndTime;
    }

    public String getStrName() {
        return sEventTitle;
    }

    public void setStrName(String strName) {
        this.sEventTitle = strName;
    }

    /**
     * Returns iImageId, which is -1 unless setImage supplied another value.
     */
    public int getImage() {
        return iImageId;
    }

    /**
     * Accepts any int with no check, including -1.
     */
    public void setImage(int iImageId) {
        this.iImageId = iImageId;
    }

    public String getAuditStatus() {
        return sAuditStatus;
    }

    public void setAuditStatus(String sAuditStatus) {
        this.sAuditStatus = sAuditStatus;
    }

    public String getDeviceId() {
        return sDeviceId;
    }

    public void setDeviceId(String sDeviceId) {
        this.sDeviceId = sDeviceId;
    }
}
