package org.valbenix.commons.security.opensso;

import java.util.Date;

/**
 * The attributes of a user signed in to the SSO server, as its REST services answer them in JSON.
 */
public class SsoUser {

    private String username;
    /**
     * Never filled from the JSON. getAttributes sets it after mapping, so an SsoUser built any
     * other way has a null token until setToken is called.
     */
    private String token;
    /**
     * A wrapper type, so a missing aamcId stays null.
     */
    private Long aamcId;
    /**
     * A primitive, so a missing wamId reads as 0 and cannot be told apart from a real 0.
     */
    private long wamId;
    /**
     * A primitive, so a missing level reads as 0.
     */
    private int accountLevel;
    /**
     * A wrapper type, so a missing count stays null rather than 0.
     */
    private Integer failedLoginCount;
    private String emailAddress;
    private String givenName;
    private String commonName;
    private String surname;
    private String status;
    private String tempPasswordInd;
    private String suffix;
    private String initials;
    private String aamcVerificationCd;
    /**
     * The consent dates are stored and returned as the same Date objects, not copies. A caller
     * changing one changes this user too.
     */
    private Date aamcFirstConsentDate;
    private Date aamcLastConsentDate;

    /**
     * @return the SSO user name
     */
    public String getUsername() {
        return username;
    }

    /**
     * @param username the SSO user name
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * @return the SSO token of the session
     */
    public String getToken() {
        return token;
    }

    /**
     * @param token the SSO token of the session
     */
    public void setToken(String token) {
        this.token = token;
    }

    /**
     * @return the AAMC id
     */
    public Long getAamcId() {
        return aamcId;
    }

    /**
     * @param aamcId the AAMC id
     */
    public void setAamcId(Long aamcId) {
        this.aamcId = aamcId;
    }

    /**
     * @return the WAM id
     */
    public long getWamId() {
        // Returns the primitive value, never null. An unset wamId gives 0.
        return wamId;
    }

    /**
     * @param wamId the WAM id
     */
    public void setWamId(long wamId) {
        this.wamId = wamId;
    }

    /**
     * @return the account level
     */
    public int getAccountLevel() {
        return accountLevel;
    }

    /**
     * @param accountLevel the account level
     */
    public void setAccountLevel(int accountLevel) {
        this.accountLevel = accountLevel;
    }

    /**
     * @return the count of failed logins
     */
    public Integer getFailedLoginCount() {
        return failedLoginCount;
    }

    /**
     * @param failedLoginCount the count of failed logins
     */
    public void setFailedLoginCount(Integer failedLoginCount) {
        this.failedLoginCount = failedLoginCount;
    }

    /**
     * @return the e-mail address
     */
    public String getEmailAddress() {
        return emailAddress;
    }

    /**
     * @param emailAddress the e-mail address
     */
    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    /**
     * @return the given name
     */
    public String getGivenName() {
        return givenName;
    }

    /**
     * @param givenName the given name
     */
    public void setGivenName(String givenName) {
        this.givenName = givenName;
    }

    /**
     * @return the common name
     */
    public String getCommonName() {
        return commonName;
    }

    /**
     * @param commonName the common name
     */
    public void setCommonName(String commonName) {
        this.commonName = commonName;
    }

    /**
     * @return the surname
     */
    public String getSurname() {
        return surname;
    }

    /**
     * @param surname the surname
     */
    public void setSurname(String surname) {
        this.surname = surname;
    }

    /**
     * @return the account status
     */
    public String getStatus() {
        return status;
    }

    /**
     * @param status the account status
     */
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * @return the temporary password indicator
     */
    public String getTempPasswordInd() {
        return tempPasswordInd;
    }

    /**
     * @param tempPasswordInd the temporary password indicator
     */
    public void setTempPasswordInd(String tempPasswordInd) {
        this.tempPasswordInd = tempPasswordInd;
    }

    /**
     * @return the name suffix
     */
    public String getSuffix() {
        return suffix;
    }

    /**
     * @param suffix the name suffix
     */
    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    /**
     * @return the initials
     */
    public String getInitials() {
        return initials;
    }

    /**
     * @param initials the initials
     */
    public void setInitials(String initials) {
        this.initials = initials;
    }

    /**
     * @return the verification code
     */
    public String getAamcVerificationCd() {
        return aamcVerificationCd;
    }

    /**
     * @param aamcVerificationCd the verification code
     */
    public void setAamcVerificationCd(String aamcVerificationCd) {
        this.aamcVerificationCd = aamcVerificationCd;
    }

    /**
     * @return the date of the first consent
     */
    public Date getAamcFirstConsentDate() {
        return aamcFirstConsentDate;
    }

    /**
     * @param aamcFirstConsentDate the date of the first consent
     */
    public void setAamcFirstConsentDate(Date aamcFirstConsentDate) {
        this.aamcFirstConsentDate = aamcFirstConsentDate;
    }

    /**
     * @return the date of the last consent
     */
    public Date getAamcLastConsentDate() {
        return aamcLastConsentDate;
    }

    /**
     * @param aamcLastConsentDate the date of the last consent
     */
    public void setAamcLastConsentDate(Date aamcLastConsentDate) {
        this.aamcLastConsentDate = aamcLastConsentDate;
    }
}
