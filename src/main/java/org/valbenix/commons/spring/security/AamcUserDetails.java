/*
 * Holds a single sign-on user's profile attributes and granted authorities as a principal built on
 * AamcUser. The SsoUser constructor copies each profile value once, turning the wam id and account
 * level into strings; the shorter constructors set only the username and authorities, and
 * sometimes wamId. Equality and hashing both rest on the SSO token, aamcId, username and given
 * name, and getContextToken exposes that hash so a client can tell when the principal has changed.
 * The payload map is the only field that can be replaced after construction.
 */
package org.valbenix.commons.spring.security;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.valbenix.commons.security.opensso.SsoUser;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.AuthorityUtils;

/**
 * Represents an SsoUser and it's granted authorities.
 *
 **/
public class AamcUserDetails extends AamcUser {

	private static final long serialVersionUID = 606932033537897738L;
    private Long aamcId;
    private String emailAddress;
    private Integer failedLoginCount;
    private String givenName;
    private String wamId;
    private String commonName;
    private String surname;
    private String status;
    private String accountLevel;
    private String aamcTempPasswordInd;
    private String ssoToken;
    private String appCode;
    private String initials;
    private String suffix;
    private String aamcVerificationCd;
    private Date aamcFirstConsentDate;
    private Date aamcLastConsentDate;
    
    /**
     * Free-form string map that stays null until getPayload or setPayload is called.
     */
    private Map<String, String> payload;
    
    public AamcUserDetails(SsoUser ssoUser, List<? extends GrantedAuthority> authorities) {
        // Delegates with a null appCode, so getAppCode returns null for principals built this way.
        this(ssoUser, authorities, null);
    }
    
    public AamcUserDetails(SsoUser ssoUser, List<? extends GrantedAuthority> authorities, String appCode) {
        // Username and authorities go through the two-argument constructor first, then the other
        // fields are copied from ssoUser, which must not be null.
        this(ssoUser.getUsername(), authorities);
        this.aamcId = ssoUser.getAamcId();
        this.emailAddress = ssoUser.getEmailAddress();
        this.failedLoginCount  = ssoUser.getFailedLoginCount();
        this.givenName = ssoUser.getGivenName();
        this.wamId = Long.toString(ssoUser.getWamId());
        this.commonName = ssoUser.getCommonName();
        this.surname = ssoUser.getSurname();
        this.status = ssoUser.getStatus();
        this.accountLevel = Integer.toString(ssoUser.getAccountLevel());
        this.aamcTempPasswordInd = ssoUser.getTempPasswordInd();
        this.ssoToken = ssoUser.getToken();
        this.suffix = ssoUser.getSuffix();
        this.initials = ssoUser.getInitials();
        this.aamcVerificationCd = ssoUser.getAamcVerificationCd();
        this.aamcFirstConsentDate = ssoUser.getAamcFirstConsentDate();
        this.aamcLastConsentDate = ssoUser.getAamcLastConsentDate();
        this.appCode = appCode;
    }
    
    
    public AamcUserDetails(String username, Collection<? extends GrantedAuthority> authorities) {
         // Passes the fixed password text "N/A" and four true flags to the parent constructor;
         // every field of this class is left null here.
         super(username, "N/A", true, true, true, true, authorities);
    }
    
    public AamcUserDetails(String username, String wamId) {
        // Starts from Spring's empty authority list, so this principal holds no authorities.
        this(username, AuthorityUtils.NO_AUTHORITIES);
        this.wamId = wamId;
    }

    public AamcUserDetails(String username, String wamId, Collection<GrantedAuthority> authorities) {
        this(username, authorities);
        this.wamId = wamId;
    }

    /**
     * Equality uses the fields that hashCode mixes in: the token, aamcId, username and givenName.
     */
    public boolean equals(Object obj) {

        // Uses instanceof, so a subclass instance can compare equal to this one on the same four
        // fields.
        if (obj instanceof AamcUserDetails) {
            AamcUserDetails other = (AamcUserDetails) obj;
            return new EqualsBuilder().append(this.ssoToken, other.ssoToken).append(this.aamcId, other.aamcId)
                    .append(this.getUsername(), other.getUsername()).append(this.givenName, other.givenName).isEquals();
        }

        return false;
    }
    
    @Override
    public int hashCode() {
        
    	int initial = 127;
    	if (getUsername() != null && getUsername().length() > 0) {
    		// The seed is the first code point of the username, for example 97 for a name starting
    		// with "a"; a null or empty username keeps 127.
    		initial = getUsername().codePointAt(0);
    	}
    	
    	int multiplier = 17;
    	// The multiplier comes from the 56th character of the token only when the token is longer
    	// than 55 characters; otherwise it stays 17.
    	if (getSsoToken() != null && ssoToken.length() > 55) {
    		multiplier = ssoToken.codePointAt(55);
    	}
    	
    	// HashCodeBuilder requires odd numbers
    	if (initial % 2 == 0) {
    		// For example a username starting with "b" gives 98, which becomes 99.
    		initial ++;
    	}
    	
    	if (multiplier % 2 == 0) {
    		multiplier ++;
    	}
    	
        // The seeds come from the username and token, which equals also compares, so two equal
        // instances produce the same hash.
        return new HashCodeBuilder(initial, multiplier)
        		.append(this.ssoToken)
        		.append(this.aamcId)
        		.append(this.getUsername())
        		.append(this.givenName)
                .toHashCode();
    }
    
    public String toString() {
        return "Username: " + getUsername();
    }

	public Long getAamcId() {
		return aamcId;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public Integer getFailedLoginCount() {
		return failedLoginCount;
	}

	public String getGivenName() {
		return givenName;
	}

	public String getWamId() {
		return wamId;
	}

	public String getCommonName() {
		return commonName;
	}

	public String getSurname() {
		return surname;
	}

	public String getStatus() {
		return status;
	}

	public String getAccountLevel() {
		return accountLevel;
	}

	public String getAamcTempPasswordInd() {
		return aamcTempPasswordInd;
	}

    /**
     * Jackson leaves the token out of any JSON it writes for this object.
     */
    @JsonIgnore
	public String getSsoToken() {
		return ssoToken;
	}

	public Map<String, String> getPayload() {
	    // Created lazily, so callers always get a map they can add to, even after
	    // setPayload(null).
	    if (payload == null) {
	        payload = new HashMap<String, String>();
	    }
        return payload;
    }
	
	public String getAppCode() {
		return appCode;
	}

    public void setPayload(Map<String, String> payload) {
        this.payload = payload;
    }
	
	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	public String getInitials() {
		return initials;
	}

	public String getSuffix() {
		return suffix;
	}

	public String getAamcVerificationCd() {
		return aamcVerificationCd;
	}

	public Date getAamcFirstConsentDate() {
		return aamcFirstConsentDate;
	}

	public Date getAamcLastConsentDate() {
		return aamcLastConsentDate;
	}

	 /**
     * Returns the hash code which should be recreated in the client to check
     * if the Principal changed.  It must be re-created from other arbitrary
     * attributes.
     */
    public int getContextToken() {
        // The value follows the token, aamcId, username and given name, so a new SSO token
        // normally yields a different number.
        return this.hashCode();
    }
}
